/*
 * Parcels a status response: id and email, a nested KycStatus written through its own writer, an
 * optional current_status string and four boolean flags. The constructor reads by position in the
 * order writeToParcel writes, so adding or moving a field needs the same change in both.
 */
package com.dranetor.app.api.profile

import android.os.Parcel
import android.os.Parcelable

data class KycStatusResponse(
    val id: Int,
    val email: String,
    val status: KycStatus,
    val current_status: String? = "0.0",
    val limit_is_reached: Boolean,
    val verification_in_progress: Boolean,
    val near_the_limit: Boolean,
    val declined: Boolean
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        KycStatus.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(email)
        status.writeToParcel(parcel, 0)
        parcel.writeString(current_status)
        parcel.writeInt(if (limit_is_reached) 1 else 0)
        parcel.writeInt(if (verification_in_progress) 1 else 0)
        parcel.writeInt(if (near_the_limit) 1 else 0)
        parcel.writeInt(if (declined) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<KycStatusResponse> {
        override fun createFromParcel(parcel: Parcel): KycStatusResponse {
            return KycStatusResponse(parcel)
        }

        override fun newArray(size: Int): Array<KycStatusResponse?> {
            return arrayOfNulls(size)
        }
    }
}
