/*
 * Holds one payment with its optional user, payment options, currency and extra data, and flattens
 * it into a Parcel for passing between Android components. writeToParcel writes the three strings
 * first. It then writes each nullable field as an int flag, 1 for present and 0 for absent,
 * followed by its data only when present. createFromParcel reads the values back in exactly that
 * order and hands nested objects to the User, PaymentOption and PaymentExtra creators, so the two
 * methods must change together.
 */
package com.dranetor.app.api.payment

import android.os.Parcel
import android.os.Parcelable

import com.dranetor.app.api.auth.User

data class Payment(
    var id: String,
    var amount: String,
    var status: String,
    var user: User?,
    var payment_options: List<PaymentOption>?,
    var currency: Int?,
    val extra: PaymentExtra?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(amount)
        parcel.writeString(status)
        // The flag tells the reader whether to call User.createFromParcel, and the user's own
        // fields are written inline into this same parcel.
        if (user != null) {
            parcel.writeInt(1)
            user!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (payment_options != null) {
            parcel.writeInt(1)
            // The count comes before the items so the reader knows how many to loop over; two
            // options give 1, 2, then both options' fields.
            parcel.writeInt(payment_options!!.size)
            payment_options!!.forEach {
                it.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        if (currency != null) {
            parcel.writeInt(1)
            parcel.writeInt(currency!!)
        } else {
            parcel.writeInt(0)
        }
        if (extra != null) {
            parcel.writeInt(1)
            extra.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<Payment> {
        override fun createFromParcel(parcel: Parcel): Payment {
            // Kotlin evaluates arguments left to right, which ties each read to its written
            // position, so reordering the constructor parameters would shift every later read.
            return Payment(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() != 0) {
                    User.createFromParcel(parcel)
                } else {
                    null
                },
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    val options = ArrayList<PaymentOption>(size)
                    for (i in 0 until size) {
                        options.add(PaymentOption.createFromParcel(parcel))
                    }
                    options
                } else {
                    null
                },
                if (parcel.readInt() != 0) {
                    parcel.readInt()
                } else {
                    null
                },
                if (parcel.readInt() != 0) {
                    PaymentExtra.createFromParcel(parcel)
                } else {
                    null
                }
            )
        }

        override fun newArray(size: Int): Array<Payment?> {
            return arrayOfNulls(size)
        }
    }
}
