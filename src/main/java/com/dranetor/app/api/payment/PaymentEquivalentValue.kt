/*
 * Pairs an amount string with a currency id and writes them to a Parcel as a string then an int,
 * which createFromParcel reads back in the same order.
 */
package com.dranetor.app.api.payment

import android.os.Parcel
import android.os.Parcelable

data class PaymentEquivalentValue(val amount: String, val currency_id: Int) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount)
        parcel.writeInt(currency_id)
    }

    companion object CREATOR : Parcelable.Creator<PaymentEquivalentValue> {
        override fun createFromParcel(parcel: Parcel): PaymentEquivalentValue {
            // A null amount in the parcel makes the !! throw.
            return PaymentEquivalentValue(parcel.readString()!!, parcel.readInt())
        }

        override fun newArray(size: Int): Array<PaymentEquivalentValue?> {
            return arrayOfNulls(size)
        }
    }
}
