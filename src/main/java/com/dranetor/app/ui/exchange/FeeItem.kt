/*
 * Holds one fee row as three strings and makes it Parcelable, so lists of fee rows can travel in
 * fragment arguments.
 */
package com.dranetor.app.ui.exchange

import android.os.Parcel
import android.os.Parcelable

data class FeeItem(
    val name: String,
    val amount: String,
    val description: String
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(amount)
        dest.writeString(description)
    }

    companion object CREATOR: Parcelable.Creator<FeeItem> {

        override fun createFromParcel(p0: Parcel): FeeItem {
            // The fields are read in the same order writeToParcel writes them. The !! holds
            // because all three were written from non-null strings.
            return FeeItem(p0.readString()!!, p0.readString()!!, p0.readString()!!)
        }

        override fun newArray(p0: Int): Array<FeeItem?> {
            return arrayOfNulls(p0)
        }
    }

}
