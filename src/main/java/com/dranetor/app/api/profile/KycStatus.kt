/*
 * Parcels a priority, a name and a nested KycRules, reading them back in the same order, with
 * KycRules' CREATOR consuming exactly the data its writer produced.
 */
package com.dranetor.app.api.profile

import android.os.Parcel
import android.os.Parcelable

data class KycStatus(
    val priority: Int,
    val name: String,
    val rules: KycRules
) : Parcelable {
    constructor(parcel: Parcel) : this(
        priority = parcel.readInt(),
        name = parcel.readString()!!,
        rules = KycRules.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(priority)
        parcel.writeString(name)
        // Rules go last and have no marker, since rules is a non-null field on both sides.
        rules.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<KycStatus> {
        override fun createFromParcel(parcel: Parcel): KycStatus {
            return KycStatus(parcel)
        }

        override fun newArray(size: Int): Array<KycStatus?> {
            return arrayOfNulls(size)
        }
    }
}
