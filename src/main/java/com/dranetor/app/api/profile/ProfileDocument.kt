/*
 * Holds one profile document entry, made of a type number, front and back image strings and a
 * profile number, as a Parcelable that ProfileData writes and reads in sequence inside its own
 * parcel.
 */
package com.dranetor.app.api.profile

import android.os.Parcel
import android.os.Parcelable

data class ProfileDocument (
        var type: Int = 0,
        var document_front_image: String? = "",
        var document_back_image: String? = "",
        var profile: Int = 0
) : Parcelable {
    /**
     * Reads fields in writeToParcel's order; an image written as null comes back null rather than
     * the empty default.
     */
    constructor(parcel: Parcel) : this(
            type = parcel.readInt(),
            document_front_image = parcel.readString(),
            document_back_image = parcel.readString(),
            profile = parcel.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(document_front_image)
        dest.writeString(document_back_image)
        dest.writeInt(profile)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ProfileDocument> {
        override fun createFromParcel(parcel: Parcel): ProfileDocument = ProfileDocument(parcel)
        override fun newArray(size: Int): Array<ProfileDocument?> = arrayOfNulls(size)
    }
}
