/*
 * Describes one way to pay as a currency name, currency id and amount, parcelled in that field
 * order.
 */
package com.dranetor.app.api.payment

import android.os.Parcel
import android.os.Parcelable

import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.globalData.Currency

data class PaymentOption(
    var currency_name: String,
    var currency: Int,
    var amount: String
) : Parcelable {
    /**
     * Finds the Currency in the list from GlobalStorage.getCurrencies() whose id matches this
     * option's currency. first throws NoSuchElementException if none matches, and as a suspend
     * function this must run inside a coroutine.
     */
    suspend fun getCurrency(): Currency {
        return GlobalStorage.getCurrencies().first { currency_obj -> currency_obj.id == currency }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(currency_name)
        parcel.writeInt(currency)
        parcel.writeString(amount)
    }

    companion object CREATOR : Parcelable.Creator<PaymentOption> {
        override fun createFromParcel(parcel: Parcel): PaymentOption {
            return PaymentOption(parcel.readString()!!, parcel.readInt(), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<PaymentOption?> {
            return arrayOfNulls(size)
        }
    }
}
