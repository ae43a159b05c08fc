/*
 * Amount and currency id, parcelled as a double followed by an int.
 */
package com.dranetor.app.api.profile

import android.os.Parcel
import android.os.Parcelable

data class RewardValue(val amount: Double, val currency_id: Int) : Parcelable {
	constructor(parcel: Parcel) : this(
		parcel.readDouble(),
		parcel.readInt()
	)

	override fun describeContents(): Int = 0

	/**
	 * The order must match the parcel constructor: a double, then an int, with no header or flag.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeDouble(amount)
		parcel.writeInt(currency_id)
	}

	companion object CREATOR : Parcelable.Creator<RewardValue> {
		override fun createFromParcel(parcel: Parcel): RewardValue {
			return RewardValue(parcel)
		}

		override fun newArray(size: Int): Array<RewardValue?> {
			return arrayOfNulls(size)
		}
	}
}
