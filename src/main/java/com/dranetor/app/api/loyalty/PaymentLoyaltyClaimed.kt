/*
 * Carries claimed amounts as nullable strings, plus a photo-uploaded flag and a photo URL, and
 * makes them Parcelable. The boolean crosses the parcel as an Int: 1 for true, 0 for false.
 */
package com.dranetor.app.api.loyalty

import android.os.Parcel
import android.os.Parcelable

data class PaymentLoyaltyClaimed(
    var photo_amount: String?,
    var photo_uploaded: Boolean,
    var photo_url: String?,
    var answer_amount: String?,
    var socialrating_amount: String?)
    : Parcelable {

    /**
     * Reads the fields in the same order writeToParcel writes them. Changing the order in only one
     * place would shift every later value. Any nonzero Int reads back as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readString(),
            parcel.readString(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(photo_amount)
        parcel.writeInt (if (photo_uploaded) 1 else 0)
        parcel.writeString(photo_url)
        parcel.writeString(answer_amount)
        parcel.writeString(socialrating_amount)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PaymentLoyaltyClaimed> {
        override fun createFromParcel(parcel: Parcel): PaymentLoyaltyClaimed =
            PaymentLoyaltyClaimed(parcel)

        override fun newArray(size: Int): Array<PaymentLoyaltyClaimed?> =
            arrayOfNulls(size)
    }
}
