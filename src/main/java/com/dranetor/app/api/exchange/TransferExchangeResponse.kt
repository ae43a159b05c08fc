/*
 * Result of convertTransfer, holding withdrawal amounts, fees, equivalents and a nested
 * TransferConversionData. It is Parcelable, so it can be passed between Android components.
 */
package com.dranetor.app.api.exchange

import android.os.Parcel
import android.os.Parcelable

data class TransferExchangeResponse(
    val currency_from: Int,
    val withdraw_received_amount: String,
    val withdraw_fee_amount: String,
    val withdraw_fee_currency: Int,
    val wallet_address_type: String,
    val conversion_data: TransferConversionData,
    val withdraw_equivalent_amount: String,
    val withdraw_equivalent_currency: Int,
    val withdraw_equivalent_fee_amount: String?
) : Parcelable {
    /**
     * conversion_data is read in place, at the same position where writeToParcel emits it.
     * withdraw_equivalent_fee_amount is the only string read without !!, so it alone may come back
     * null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        TransferConversionData.CREATOR.createFromParcel(parcel),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(currency_from)
        parcel.writeString(withdraw_received_amount)
        parcel.writeString(withdraw_fee_amount)
        parcel.writeInt(withdraw_fee_currency)
        parcel.writeString(wallet_address_type)
        // Writes the nested fields straight into this parcel with no type marker, which is why the
        // constructor must call createFromParcel at exactly this point.
        conversion_data.writeToParcel(parcel, 0)
        parcel.writeString(withdraw_equivalent_amount)
        parcel.writeInt(withdraw_equivalent_currency)
        // Parcel.writeString accepts null, which the constructor's plain readString reads back as
        // null.
        parcel.writeString(withdraw_equivalent_fee_amount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TransferExchangeResponse> {
        override fun createFromParcel(parcel: Parcel): TransferExchangeResponse {
            return TransferExchangeResponse(parcel)
        }

        override fun newArray(size: Int): Array<TransferExchangeResponse?> {
            return arrayOfNulls(size)
        }
    }
}
