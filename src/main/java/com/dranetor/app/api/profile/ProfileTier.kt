/*
 * A tier name with optional KYC rules, made Parcelable by hand. The parcel constructor must read
 * fields in exactly the order that writeToParcel writes them.
 */
package com.dranetor.app.api.profile

import android.os.Parcel
import android.os.Parcelable

data class ProfileTier(var name: String = "", var rules: KycRules? = null) : Parcelable {
	/**
	 * A name written as null throws here, and rules are read only when the preceding flag is
	 * non-zero.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readString()!!,
		parcel.readInt().let { if (it != 0) KycRules.CREATOR.createFromParcel(parcel) else null }
	)

	override fun describeContents(): Int = 0

	/**
	 * A tier with null rules leaves only its name and a 0 in the parcel.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(name)
		// Presence flag followed by the rules themselves
		val rules = this.rules
		if (rules != null) {
			parcel.writeInt(1)
			rules.writeToParcel(parcel, 0)
		} else {
			parcel.writeInt(0)
		}
	}

	companion object CREATOR : Parcelable.Creator<ProfileTier> {
		override fun createFromParcel(parcel: Parcel): ProfileTier = ProfileTier(parcel)

		override fun newArray(size: Int): Array<ProfileTier?> = arrayOfNulls(size)
	}
}
