/*
 * Wraps an optional image string and parcels it as a single nullable string.
 */
package com.dranetor.app.api.stores

import android.os.Parcel
import android.os.Parcelable

data class Image(
    var image: String? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(image)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Image> = Creator()
    }

    class Creator : Parcelable.Creator<Image> {
        override fun createFromParcel(parcel: Parcel): Image {
            // readString can return null here, which matches the nullable field that writeToParcel
            // wrote.
            return Image(parcel.readString())
        }

        override fun newArray(size: Int): Array<Image?> {
            return arrayOfNulls(size)
        }
    }
}
