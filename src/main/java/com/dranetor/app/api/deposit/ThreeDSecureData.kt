/*
 * Carries three URLs parsed by Gson and makes them Parcelable; @SerializedName maps the keys
 * 3DS_auth, 3DS_success and 3DS_fail, which cannot be Kotlin identifiers because they start with a
 * digit.
 */
package com.dranetor.app.api.deposit

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ThreeDSecureData(
    @SerializedName(value = "3DS_auth")
    val auth_url: String?,
    @SerializedName(value = "3DS_success")
    val success_url: String,
    @SerializedName(value = "3DS_fail")
    val fail_url: String
) : Parcelable {
    /**
     * auth_url may be null, so only its read skips the !!; the order must match writeToParcel:
     * auth, success, fail.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(auth_url)
        parcel.writeString(success_url)
        parcel.writeString(fail_url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ThreeDSecureData> {
        override fun createFromParcel(parcel: Parcel): ThreeDSecureData {
            return ThreeDSecureData(parcel)
        }

        override fun newArray(size: Int): Array<ThreeDSecureData?> {
            return arrayOfNulls(size)
        }
    }
}
