/*
 * Combines claimed and remaining amounts with store and payment details, and sums the string
 * amounts as doubles. Parceling nests its parts: writeToParcel calls each child's writeToParcel in
 * turn. The Parcel constructor then builds each child straight from the same parcel, so both
 * sequences must match field by field.
 */
package com.dranetor.app.api.loyalty

import android.os.Parcel
import android.os.Parcelable

import com.dranetor.app.api.stores.StoreCategory

import java.util.ArrayList
import java.util.Date

data class PaymentLoyaltyStatus(
    val claimed: PaymentLoyaltyClaimed,
    val remaining: PaymentLoyaltyRemaining,
    val created: Date,
    val store_name: String,
    val store_tags: List<StoreCategory>?,
    val store_type: String,
    val payment_id: Int,
    val initial_cashback_claim: String?,
    val reward_config: RewardAmount)
    : Parcelable {

    /**
     * The children's contents are read inline, with no presence marker, so claimed, remaining and
     * reward_config always come back non-null. store_tags is preceded by a 1/0 presence flag.
     */
    constructor(parcel: Parcel) : this(
        PaymentLoyaltyClaimed(parcel),
            PaymentLoyaltyRemaining(parcel),
            parcel.readSerializable() as Date,
        parcel.readString()!!,
            if (parcel.readInt() == 0) null else ArrayList<StoreCategory>().apply {
                // The count is read once, when the range is built, before any tag is read. A count
                // of 0 adds nothing and yields an empty list, not null.
                for (i in 0 until parcel.readInt()) {
                    add(StoreCategory.CREATOR.createFromParcel(parcel))
                }
            },
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString(),
            RewardAmount.CREATOR.createFromParcel(parcel)) {
    }

    val claimedAmount: Double
        get() = (claimed.answer_amount?.toDouble() ?: 0.0) +
                (claimed.photo_amount?.toDouble() ?: 0.0) +
                (claimed.socialrating_amount?.toDouble() ?: 0.0) +
                (initial_cashback_claim?.toDouble() ?: 0.0)

    /**
     * Parses the three remaining fields the same way; initial_cashback_claim is not part of this
     * sum.
     */
    val remainingAmount: Double
        get() = (remaining.photo_amount?.toDouble() ?: 0.0) +
                (remaining.socialrating_amount?.toDouble() ?: 0.0) +
                (remaining.answer_amount?.toDouble() ?: 0.0)

    val totalAmount: Double
        get() = claimedAmount + remainingAmount

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        claimed.writeToParcel(parcel, 0)
        remaining.writeToParcel(parcel, 0)
        parcel.writeSerializable(created)
        parcel.writeString(store_name)
        // Writes 1, then the size, then each tag. A null list writes just 0, which the constructor
        // maps back to null.
        if (store_tags != null) {
            parcel.writeInt(1)
            parcel.writeInt(store_tags.size)
            for (tag in store_tags) {
                tag.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(store_type)
        parcel.writeInt(payment_id)
        parcel.writeString(initial_cashback_claim)
        reward_config.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PaymentLoyaltyStatus> {
        override fun createFromParcel(parcel: Parcel): PaymentLoyaltyStatus =
            PaymentLoyaltyStatus(parcel)

        override fun newArray(size: Int): Array<PaymentLoyaltyStatus?> =
            arrayOfNulls(size)
    }
}
