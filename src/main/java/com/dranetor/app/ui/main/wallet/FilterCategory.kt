/*
 * Describes one filter group, with its items and a limit, and lets it travel in a Parcel. Items
 * are added as out or in types, or with the FilterItem default type. Equality and hashing use only
 * name.
 */
package com.dranetor.app.ui.main.wallet

import android.os.Parcel
import android.os.Parcelable

class FilterCategory(
    val name: String,
    val title: String,
    val items: ArrayList<FilterItem> = ArrayList(),
    var limit: Int = Int.MAX_VALUE
) : Parcelable {

    fun addItem(name: String, text: String) {
        items.add(FilterItem(name, text, FilterType.typeOut))
    }

    fun addOption(value: String, text: String) {
        items.add(FilterItem(value, text))
    }

    /**
     * The key and text lambdas are inlined, and items added here get the default type, the same as
     * addOption.
     */
    inline fun<V> addAll(listItems: List<V>, key: (V) -> String, text: (V) -> String) {
        listItems.forEach { items.add(FilterItem(key(it), text(it))) }
    }

    fun addChoice(name: String, text: String) {
        items.add(FilterItem(name, text, FilterType.typeIn))
    }

    /**
     * Two categories with the same name are equal even when their titles or items differ, so a set
     * or map keeps only one of them.
     */
    override fun equals(other: Any?): Boolean {
        return name == (other as? FilterCategory)?.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return "FilterCategory(name='$name', title='$title', items=$items)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel reads in this exact order: name, title, item count, each item, then limit.
     * Both methods must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(title)
        parcel.writeInt(items.size)
        items.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeInt(limit)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FilterCategory> {
            override fun createFromParcel(parcel: Parcel): FilterCategory {
                return FilterCategory(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    ArrayList<FilterItem>().also { list ->
                        repeat(parcel.readInt()) {
                            list.add(FilterItem.CREATOR.createFromParcel(parcel))
                        }
                    }, parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<FilterCategory?> {
                return arrayOfNulls(size)
            }
        }
    }
}
