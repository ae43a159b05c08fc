/*
 * Carries an optional equivalent value for a payment, parcelled as an int presence flag that is
 * followed by the nested value's fields only when the flag is 1.
 */
package com.dranetor.app.api.payment

import android.os.Parcel
import android.os.Parcelable

data class PaymentExtra(val equivalent_value: PaymentEquivalentValue?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (equivalent_value != null) {
            parcel.writeInt(1)
            equivalent_value.writeToParcel(parcel, 0)
        } else  {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<PaymentExtra> {
        override fun createFromParcel(parcel: Parcel): PaymentExtra {
            return PaymentExtra(
                if (parcel.readInt() != 0) {
                    PaymentEquivalentValue.createFromParcel(parcel)
                } else {
                    null
                }
            )
        }

        override fun newArray(size: Int): Array<PaymentExtra?> {
            return arrayOfNulls(size)
        }
    }
}
