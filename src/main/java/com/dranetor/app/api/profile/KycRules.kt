/*
 * Parcels a nullable DeclinedRules, a deposit flag and two nullable limit strings, using
 * DeclinedRules' writer and CREATOR for the nested part, so the reader and writer must keep the
 * same field order.
 */
package com.dranetor.app.api.profile

import android.os.Parcel
import android.os.Parcelable

data class KycRules(
    val declined_rules: DeclinedRules?,
    val deposit_blocked: Boolean,
    val monthly_limit: String?,
    val full_limit: String?
) : Parcelable {
    /**
     * A leading int marker picks the branch: 1 means DeclinedRules fields follow, and 0 means the
     * next int is already deposit_blocked.
     */
    constructor(parcel: Parcel) : this(
        declined_rules = if (parcel.readInt() != 0) DeclinedRules.CREATOR.createFromParcel(parcel) else null,
        deposit_blocked = parcel.readInt() != 0,
        monthly_limit = parcel.readString(),
        full_limit = parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // presence marker for the nullable declined_rules
        if (declined_rules != null) {
            parcel.writeInt(1)
            declined_rules.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (deposit_blocked) 1 else 0)
        // writeString and readString carry null themselves, so the limit strings need no marker.
        parcel.writeString(monthly_limit)
        parcel.writeString(full_limit)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<KycRules> {
        override fun createFromParcel(parcel: Parcel): KycRules {
            return KycRules(parcel)
        }

        override fun newArray(size: Int): Array<KycRules?> {
            return arrayOfNulls(size)
        }
    }
}
