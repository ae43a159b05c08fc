/*
 * Holds a postal address that can travel through an Android Parcel and resolves its country code
 * against the shared country list. The Parcel constructor and writeToParcel must keep the same
 * field order, city first and zipcode last; ProfileData calls both directly to nest addresses
 * inside its own parcel.
 */
package com.dranetor.app.api.profile

import android.os.Parcel
import android.os.Parcelable
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.globalData.Country

data class ProfileAddress(
    var city: String = "",
    var country: String = "",
    var address1: String? = null,
    var address2: String? = null,
    var address3: String? = null,
    var zipcode: String? = null,
) : Parcelable {
    /**
     * Returns the first country whose a2_iso_code equals country, or null if none matches.
     */
    suspend fun getCountry(): Country? {
        return GlobalStorage.getCountries().firstOrNull { it.a2_iso_code == country }
    }

    constructor(parcel: Parcel) : this(
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(city)
        parcel.writeString(country)
        parcel.writeString(address1)
        parcel.writeString(address2)
        parcel.writeString(address3)
        parcel.writeString(zipcode)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ProfileAddress> {
        override fun createFromParcel(parcel: Parcel): ProfileAddress = ProfileAddress(parcel)
        override fun newArray(size: Int): Array<ProfileAddress?> = arrayOfNulls(size)
    }
}
