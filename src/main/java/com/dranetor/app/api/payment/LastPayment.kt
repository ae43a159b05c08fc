/*
 * Wraps the identifier of the most recent active payment and passes it between Android components
 * as a Parcelable holding one string.
 */
package com.dranetor.app.api.payment

import android.os.Parcel
import android.os.Parcelable

data class LastPayment(
    val payment_id: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(payment_id)
    }

    companion object CREATOR : Parcelable.Creator<LastPayment> {
        override fun createFromParcel(parcel: Parcel): LastPayment {
            // The !! throws if the parcel holds a null string at this position.
            return LastPayment(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<LastPayment?> {
            return arrayOfNulls(size)
        }
    }
}
