/*
 * Holds one opening-hours range as two strings and makes it Parcelable. from is written before to,
 * and both are read back in that order. Both are asserted non-null when read.
 */
package com.dranetor.app.api.stores

import android.os.Parcel
import android.os.Parcelable

data class WorkingHour(
    var from: String,
    var to: String,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WorkingHour> = object : Parcelable.Creator<WorkingHour> {
            override fun createFromParcel(parcel: Parcel): WorkingHour {
                return WorkingHour(
                    from = parcel.readString()!!,
                    to = parcel.readString()!!,
                )
            }

            override fun newArray(size: Int): Array<WorkingHour?> {
                return arrayOfNulls(size)
            }

        }
    }

    override fun describeContents(): Int {
        return 0;
    }

    /**
     * Must stay in step with createFromParcel, which reads from first and to second.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(from)
        parcel.writeString(to)
    }
}
