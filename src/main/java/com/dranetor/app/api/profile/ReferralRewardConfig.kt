/*
 * Referral reward made Parcelable by writing the nested RewardValue first and then currency_id,
 * and reading them back in that same order.
 */
package com.dranetor.app.api.profile

import android.os.Parcel
import android.os.Parcelable

data class ReferralRewardConfig(val value: RewardValue, val currency_id: Int) : Parcelable {
	constructor(parcel: Parcel) : this(
		RewardValue.CREATOR.createFromParcel(parcel),
		parcel.readInt()
	)

	override fun describeContents(): Int = 0

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		// value is a non-null type, so it is written with no presence flag.
		value.writeToParcel(parcel, 0)
		parcel.writeInt(currency_id)
	}

	companion object CREATOR : Parcelable.Creator<ReferralRewardConfig> {
		override fun createFromParcel(parcel: Parcel): ReferralRewardConfig = ReferralRewardConfig(parcel)

		override fun newArray(size: Int): Array<ReferralRewardConfig?> = arrayOfNulls(size)
	}
}
