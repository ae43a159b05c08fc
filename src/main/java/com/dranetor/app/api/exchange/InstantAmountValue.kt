/*
 * Holds an amount paired with a color int and makes the pair Parcelable by writing and reading the
 * two ints in a fixed order.
 */
package com.dranetor.app.api.exchange

import android.os.Parcel
import android.os.Parcelable

data class InstantAmountValue(
    val amount: Int,
    val color: Int
) : Parcelable {
    /**
     * Reads amount, then color, matching the write order in writeToParcel; swapping either side
     * would exchange the two values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(amount)
        parcel.writeInt(color)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the static CREATOR field to rebuild instances, so this companion must keep
     * that name.
     */
    companion object CREATOR : Parcelable.Creator<InstantAmountValue> {
        override fun createFromParcel(parcel: Parcel): InstantAmountValue {
            return InstantAmountValue(parcel)
        }

        override fun newArray(size: Int): Array<InstantAmountValue?> {
            return arrayOfNulls(size)
        }
    }

}
