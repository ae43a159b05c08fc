/*
 * Holds an action string and two boolean flags and flattens them into an Android Parcel; the
 * Parcel constructor reads the fields in the same order writeToParcel writes them, and CREATOR
 * hands that constructor to the framework.
 */
package com.dranetor.app.api.profile

import android.os.Parcel
import android.os.Parcelable

data class DeclinedRules(
    val action: String,
    val should_update_profile: Boolean,
    val should_update_document: Boolean
) : Parcelable {
    /**
     * Booleans come back from the int 1 or 0 that was written, and any non-zero value reads as
     * true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(action)
        parcel.writeInt(if (should_update_profile) 1 else 0)
        parcel.writeInt(if (should_update_document) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DeclinedRules> {
        override fun createFromParcel(parcel: Parcel): DeclinedRules {
            return DeclinedRules(parcel)
        }

        override fun newArray(size: Int): Array<DeclinedRules?> {
            return arrayOfNulls(size)
        }
    }
}
