/*
 * Holds three remaining amounts as nullable strings and makes them Parcelable. Gson fills each
 * property from a JSON key ending in _real, so the Kotlin names differ from the keys in the data.
 */
package com.dranetor.app.api.loyalty

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PaymentLoyaltyRemaining(
    @SerializedName("photo_amount_real") var photo_amount: String?,
    @SerializedName("answer_amount_real") var answer_amount: String?,
    @SerializedName("socialrating_amount_real") var socialrating_amount: String?)
    : Parcelable {

    /**
     * Reads photo, answer and social rating strings, in exactly the order writeToParcel writes
     * them. A null string written as null reads back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(photo_amount)
        parcel.writeString(answer_amount)
        parcel.writeString(socialrating_amount)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PaymentLoyaltyRemaining> {
        override fun createFromParcel(parcel: Parcel): PaymentLoyaltyRemaining =
            PaymentLoyaltyRemaining(parcel)

        override fun newArray(size: Int): Array<PaymentLoyaltyRemaining?> =
            arrayOfNulls(size)
    }
}
