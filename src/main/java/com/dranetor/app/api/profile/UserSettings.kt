/*
 * Holds a user's profile settings so Android can pass them between components as a Parcelable.
 * writeToParcel writes language, then the two flags as 1 or 0, then the cutoff.
 * Creator.createFromParcel must read them back in exactly that order.
 */
package com.dranetor.app.api.profile

import android.os.Parcel
import android.os.Parcelable

data class UserSettings(
    var language: String = "",
    var visible: Boolean = false,
    var card_processing_enabled: Boolean = true,
    var eli_active_cutoff: Long = 0,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(language)
            writeInt(if (visible) 1 else 0)
            writeInt(if (card_processing_enabled) 1 else 0)
            writeLong(eli_active_cutoff)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserSettings> = Creator()
    }

    class Creator : Parcelable.Creator<UserSettings> {
        override fun createFromParcel(parcel: Parcel): UserSettings {
            return UserSettings(
                language = parcel.readString()!!,
                visible = parcel.readInt() != 0,
                card_processing_enabled = parcel.readInt() != 0,
                eli_active_cutoff = parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<UserSettings?> {
            return arrayOfNulls(size)
        }
    }
}
