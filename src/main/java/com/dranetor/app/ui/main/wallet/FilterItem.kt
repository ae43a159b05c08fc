/*
 * Holds one filter choice as a value, a display text and a FilterType. It is parcelled as two
 * strings followed by the type's int code.
 */
package com.dranetor.app.ui.main.wallet

import android.os.Parcel
import android.os.Parcelable

class FilterItem(val value: String, val text: String, val type: FilterType = FilterType.typeAll) :
    Parcelable {

    /**
     * Equality and hashing use only value, so items with the same value but a different text or
     * type count as one.
     */
    override fun equals(other: Any?): Boolean {
        return value == (other as? FilterItem)?.value
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return "FilterItem(value='$value', text='$text')"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
        parcel.writeString(text)
        parcel.writeInt(type.type)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FilterItem> {
            override fun createFromParcel(parcel: Parcel): FilterItem {
                // A null string read from the parcel becomes an empty string here instead of
                // failing, unlike FilterCategory, which uses !!.
                return FilterItem(
                    parcel.readString() ?: "", parcel.readString() ?: "", FilterType(parcel.readInt())
                )
            }

            override fun newArray(size: Int): Array<FilterItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
