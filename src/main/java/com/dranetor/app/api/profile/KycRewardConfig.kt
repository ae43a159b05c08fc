/*
 * Pairs a RewardValue with a currency id and parcels both, handing the nested value to
 * RewardValue's own writer and CREATOR so that its data comes before the currency int.
 */
package com.dranetor.app.api.profile

import android.os.Parcel
import android.os.Parcelable

data class KycRewardConfig(
    val value: RewardValue,
    val currency_id: Int,
) : Parcelable {
    constructor(parcel: Parcel) : this(
        RewardValue.CREATOR.createFromParcel(parcel),
        parcel.readInt(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // No presence marker is written, so the constructor always expects RewardValue data first.
        value.writeToParcel(parcel, 0)
        parcel.writeInt(currency_id)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<KycRewardConfig> {
        override fun createFromParcel(parcel: Parcel): KycRewardConfig {
            return KycRewardConfig(parcel)
        }

        override fun newArray(size: Int): Array<KycRewardConfig?> {
            return arrayOfNulls(size)
        }
    }
}
