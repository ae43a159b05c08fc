/*
 * Holds one notification's title and body and is Parcelable so it can travel in intent extras.
 * `writeToParcel` writes the title and then the body, and `createFromParcel` reads them back in
 * that same order, so the two must change together.
 */
package com.dranetor.app.ui.notifications

import android.os.Parcel
import android.os.Parcelable

data class NotificationModel(
        val title: String,
        val notificationBody: String
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(notificationBody)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NotificationModel> {

        override fun createFromParcel(parcel: Parcel): NotificationModel {
            // The non-null assertions throw if either string was written as null.
            return NotificationModel(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<NotificationModel?> {
            return arrayOfNulls(size)
        }

    }

}
