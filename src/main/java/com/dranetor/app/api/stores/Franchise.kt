/*
 * Describes a franchise as a Spot that has no coordinates of its own, and lets Android parcel it.
 * mapCategoryToSources and setSourceLogo copy the franchise's category and logo onto each Source,
 * changing the shared sources list in place. writeToParcel and Creator.createFromParcel must agree
 * on this field order: id, a category flag and then the category, name, logo, source count, then
 * the sources.
 */
package com.dranetor.app.api.stores

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Franchise(
    override val id: String,
    @SerializedName("tag")
    override val mainCategory: StoreCategory?,
    override val name: String,
    override val logo: String?,
    override val sources: ArrayList<Source>
) : Parcelable, Spot {

    /**
     * A franchise has no single location, so both coordinates are always null.
     */
    override val lat: String?
        get() = null
    override val lng: String?
        get() = null

    /**
     * Each call adds mainCategory to every source's tags again, and it does nothing when
     * mainCategory is null.
     */
    fun mapCategoryToSources() {
        sources.forEach { source ->
            mainCategory?.let {
                source.tags.add(it)
            }
        }
    }

    /**
     * Overwrites every source's logo, and sets it to null when the franchise has no logo.
     */
    fun setSourceLogo() {
        sources.forEach { source ->
            source.logo = this.logo
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // Presence flag followed by the category itself
        if (mainCategory != null) {
            parcel.writeInt(1)
            mainCategory.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(name)
        parcel.writeString(logo)
        // The count is written before the items so the reader knows how many Source entries to
        // parse.
        parcel.writeInt(sources.size)
        sources.forEach {
            it.writeToParcel(parcel, 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Franchise> = Creator()
    }

    class Creator : Parcelable.Creator<Franchise> {
        override fun createFromParcel(parcel: Parcel): Franchise {
            val id = parcel.readString()!!
            val mainCategory = if (parcel.readInt() != 0) StoreCategory.CREATOR.createFromParcel(parcel) else null
            val name = parcel.readString()!!
            val logo = parcel.readString()
            val sources = ArrayList<Source>(0)
            // Counts down from the stored size to 1, so it runs size times: for 3 it visits i = 3,
            // 2, 1, and for 0 it reads no sources.
            for (i in parcel.readInt() downTo 1)
                sources.add(Source.CREATOR.createFromParcel(parcel))
            return Franchise(id, mainCategory, name, logo, sources)
        }

        override fun newArray(size: Int): Array<Franchise?> {
            return arrayOfNulls(size)
        }

    }
}
