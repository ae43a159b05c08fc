/*
 * Holds a user profile as a Parcelable made of plain strings, nested ProfileAddress values, a list
 * of ProfileDocument entries and a verification flag. writeToParcel lays the fields out in one
 * fixed sequence and the Parcel constructor consumes them in exactly that sequence, so any added
 * or reordered field must change both together.
 */
package com.dranetor.app.api.profile

import android.os.Parcel
import android.os.Parcelable

data class ProfileData(
    var first_name: String = "",
    var last_name: String = "",
    var phone_number: String = "",
    var areaCode: String = "",
    var citizenship: String = "",
    var birth_place: ProfileAddress = ProfileAddress(),
    var permanent_address: ProfileAddress? = null,
    var temporary_address: ProfileAddress? = null,
    var photo: String? = null,
    var document: ArrayList<ProfileDocument> = arrayListOf(),
    var phone_number_verified: Boolean = false,
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        ProfileAddress(parcel), // Создание объекта ProfileAddress через конструктор
        if (parcel.readInt() != 0) ProfileAddress(parcel) else null,
        if (parcel.readInt() != 0) ProfileAddress(parcel) else null,
        parcel.readString(),
        mutableListOf<ProfileDocument>().apply {
            // The count written before the documents says how many entries to read; for a count of
            // 2, two ProfileDocument records follow.
            val size = parcel.readInt()
            repeat(size) {
                add(ProfileDocument.CREATOR.createFromParcel(parcel))
            }
        } as ArrayList<ProfileDocument>,
        parcel.readInt() != 0
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(first_name)
        dest.writeString(last_name)
        dest.writeString(phone_number)
        dest.writeString(areaCode)
        dest.writeString(citizenship)
        // birth_place is never null, so it is written with no presence flag.
        birth_place.writeToParcel(dest, 0)
        // A 1 flag precedes a present address and a 0 replaces an absent one; the constructor
        // checks this int before reading an address.
        permanent_address?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)

        temporary_address?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)

        dest.writeString(photo)

        dest.writeInt(document.size)
        document.forEach {
            it.writeToParcel(dest, 0)
        }
        // Stored as 1 or 0; reading treats any non-zero int as true.
        dest.writeInt(if (phone_number_verified) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ProfileData> {
        override fun createFromParcel(parcel: Parcel): ProfileData = ProfileData(parcel)

        override fun newArray(size: Int): Array<ProfileData?> = arrayOfNulls(size)
    }
}
