/*
 * User account data returned by getProfile and parcelled by hand: id, email, a flag plus the
 * optional profile, the tier, then the two booleans as ints. The parcel constructor reads these in
 * the same order, so adding a field means changing both sides together.
 */
package com.dranetor.app.api.profile

import android.os.Parcel
import android.os.Parcelable

data class UserProfile(
	var id: Int = 0,
	var email: String = "",
	var profile: ProfileData? = ProfileData(),
	var tier: ProfileTier = ProfileTier(),
	var newsletter: Boolean = false,
	var gdpr: Boolean = false
) : Parcelable {
	/**
	 * Booleans come back true for any non-zero int, and a null email in the parcel throws.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readInt(),
		parcel.readString()!!,
		parcel.readInt().let { if (it != 0) ProfileData.CREATOR.createFromParcel(parcel) else null },
		ProfileTier.CREATOR.createFromParcel(parcel),
		parcel.readInt() != 0,
		parcel.readInt() != 0
	)

	override fun describeContents(): Int = 0

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeInt(id)
		parcel.writeString(email)
		// Presence flag followed by the profile data itself
		val profile = this.profile
		if (profile != null) {
			parcel.writeInt(1)
			profile.writeToParcel(parcel, 0)
		} else {
			parcel.writeInt(0)
		}
		// tier is non-null, so it is written without a flag and read back unconditionally.
		tier.writeToParcel(parcel, 0)
		parcel.writeInt(if (newsletter) 1 else 0)
		parcel.writeInt(if (gdpr) 1 else 0)
	}

	companion object CREATOR : Parcelable.Creator<UserProfile> {
		override fun createFromParcel(parcel: Parcel): UserProfile {
			return UserProfile(parcel)
		}

		override fun newArray(size: Int): Array<UserProfile?> {
			return arrayOfNulls(size)
		}
	}
}
