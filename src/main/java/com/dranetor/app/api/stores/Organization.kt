/*
 * Holds an organization with its categories and sources, and lets Android parcel it. writeToParcel
 * writes id, full_name and is_new as 1 or 0, then writes each list as a size followed by its
 * elements. createFromParcel reads everything back in the same order, and StoreCategory and Source
 * parse their own nested items.
 */
package com.dranetor.app.api.stores

import android.os.Parcel
import android.os.Parcelable

data class Organization(
    val id: String,
    val full_name: String,
    val is_new: Boolean,
    val categories: List<StoreCategory>,
    val sources: List<Source>
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(full_name)
        parcel.writeInt(if (is_new) 1 else 0)
        // This size prefix tells the reader where categories end and sources begin.
        parcel.writeInt(categories.size)
        categories.forEach {
            it.writeToParcel(parcel, 0)
        }
        parcel.writeInt(sources.size)
        sources.forEach {
            it.writeToParcel(parcel, 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Organization> = Creator()
    }

    class Creator : Parcelable.Creator<Organization> {
        override fun createFromParcel(parcel: Parcel): Organization {
            val id = parcel.readString()!!
            val full_name = parcel.readString()!!
            val is_new = parcel.readInt() != 0
            val categories = ArrayList<StoreCategory>(0)
            // Runs size times, so a size of 2 gives i = 2, 1. If the count is off, every later
            // read, including the sources, starts at the wrong place.
            for (i in parcel.readInt() downTo 1)
                categories.add(StoreCategory.CREATOR.createFromParcel(parcel))
            val sources = ArrayList<Source>(0)
            for (i in parcel.readInt() downTo 1)
                sources.add(Source.CREATOR.createFromParcel(parcel))
            return Organization(id, full_name, is_new, categories, sources)
        }

        override fun newArray(size: Int): Array<Organization?> {
            return arrayOfNulls(size)
        }
    }
}
