/*
 * Holds one preference's id, channel number and enabled flag, with Parcelable support written by
 * hand. The boolean travels as an int: writeToParcel stores 1 for true and 0 for false, and
 * createFromParcel treats any nonzero int as true.
 */
package com.dranetor.app.api.messaging

import android.os.Parcel
import android.os.Parcelable

data class NotificationPreference(
    val id: Int,
    val channel: Int,
    val enabled: Boolean
): Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<NotificationPreference> = Creator()
    }

    class Creator : Parcelable.Creator<NotificationPreference> {
        /**
         * Reads id, channel and enabled in the order they are written. A null parcel throws
         * NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel?): NotificationPreference? {
            return NotificationPreference(
                parcel!!.readInt(),
                parcel.readInt(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<NotificationPreference?> {
            return kotlin.arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel!!.writeInt(id)
        parcel.writeInt(channel)
        parcel.writeInt(if (enabled) 1 else 0)
    }
}
