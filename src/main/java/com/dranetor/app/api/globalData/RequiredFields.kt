/*
 * Holds two string lists, id and passport, both empty by default, and moves them through a Parcel
 * in that order.
 */
package com.dranetor.app.api.globalData

import android.os.Parcel
import android.os.Parcelable

data class RequiredFields (
        val id: List<String> = listOf(),
        val passport: List<String> = listOf()
) : Parcelable {

    /**
     * Reads id then passport, matching writeToParcel. createStringArrayList gives null for a null
     * list, and !! then throws.
     */
    constructor(parcel: Parcel) : this(
            parcel.createStringArrayList()!!,
            parcel.createStringArrayList()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(id)
        parcel.writeStringList(passport)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RequiredFields> {
        override fun createFromParcel(parcel: Parcel): RequiredFields {
            return RequiredFields(parcel)
        }

        override fun newArray(size: Int): Array<RequiredFields?> {
            return arrayOfNulls(size)
        }
    }
}
