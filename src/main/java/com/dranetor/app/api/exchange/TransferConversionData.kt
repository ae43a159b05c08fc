/*
 * Parcelable record of a conversion's source and target amounts (as strings) and currency ids. It
 * is nested inside TransferExchangeResponse and serialized inline there.
 */
package com.dranetor.app.api.exchange

import android.os.Parcel
import android.os.Parcelable

data class TransferConversionData(
    val amount_from: String,
    val amount_to: String,
    val currency_from: Int,
    val currency_to: Int
) : Parcelable {
    /**
     * The !! makes this throw NullPointerException if either string in the parcel is null. Reads
     * must follow the write order used in writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt()
    )

    /**
     * TransferExchangeResponse calls this directly on its own parcel, so adding or reordering
     * fields here also shifts every field that response writes afterwards.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount_from)
        parcel.writeString(amount_to)
        parcel.writeInt(currency_from)
        parcel.writeInt(currency_to)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TransferConversionData> {
        override fun createFromParcel(parcel: Parcel): TransferConversionData {
            return TransferConversionData(parcel)
        }

        override fun newArray(size: Int): Array<TransferConversionData?> {
            return arrayOfNulls(size)
        }
    }
}
