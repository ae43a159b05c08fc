/*
 * Holds one API error entry and makes it Parcelable; ApiErrorHandler.getValidationError groups
 * these by message and uses namespace as the name of the input field to mark.
 */
package com.dranetor.app.api.error

import android.os.Parcel
import android.os.Parcelable

data class Error(
    val code: String,
    val message: String,
    val namespace: String
) : Parcelable {
    /**
     * Reads code, message and namespace in writeToParcel's order; each !! throws if a null string
     * is read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(message)
        parcel.writeString(namespace)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Error> {
        override fun createFromParcel(parcel: Parcel): Error {
            return Error(parcel)
        }

        override fun newArray(size: Int): Array<Error?> {
            return arrayOfNulls(size)
        }
    }
}
