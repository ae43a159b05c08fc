/*
 * Holds one entry of the SEPA deposit account list and makes it Parcelable so it can travel in an
 * Android Bundle or Intent.
 */
package com.dranetor.app.api.deposit

import android.os.Parcel
import android.os.Parcelable

data class SepaAccount(
    val type: Int,
    val currency_id: Int,
    val reference_number: String
) : Parcelable {
    /**
     * Reads fields in the exact order writeToParcel writes them (type, currency_id,
     * reference_number); changing one order without the other corrupts the read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeInt(currency_id)
        parcel.writeString(reference_number)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SepaAccount> {
        override fun createFromParcel(parcel: Parcel): SepaAccount {
            return SepaAccount(parcel)
        }

        override fun newArray(size: Int): Array<SepaAccount?> {
            return arrayOfNulls(size)
        }
    }
}
