/*
 * Holds one store category from the API and lets it pass between Android components as a
 * Parcelable. writeToParcel writes the fields in a fixed order, and CREATOR reads them back in
 * that same order. The optional map goes in as a presence flag, then a count, then the key/value
 * string pairs. getIcon turns the category name into a drawable resource id.
 */
package com.dranetor.app.api.stores

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import com.dranetor.app.R

data class StoreCategory(
    val name: String,
    val visible: Boolean,
    val display_name: String?,
    val additional_info: HashMap<String, String>?,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StoreCategory> = object : Parcelable.Creator<StoreCategory> {
            // Reads the fields in exactly the order writeToParcel writes them, so a change to
            // either method must be made in both, or every later field is read at the wrong
            // position.
            override fun createFromParcel(parcel: Parcel): StoreCategory {
                return StoreCategory(
                    name = parcel.readString()!!,
                    visible = parcel.readInt() != 0,
                    display_name = parcel.readString(),
                    additional_info = if (parcel.readInt() != 0) {
                        // The count follows the presence flag and pre-sizes the map. For example,
                        // a map holding one pair "a" to "1" is read as flag 1, count 1, "a", "1".
                        val size = parcel.readInt()
                        HashMap<String, String>(size).apply {
                            repeat(size) {
                                // Keys and values are asserted non-null with !!, so a null string
                                // at this position throws instead of being stored.
                                val key = parcel.readString()!!
                                val value = parcel.readString()!!
                                put(key, value)
                            }
                        }
                    } else null,
                )

            }
            override fun newArray(size: Int): Array<StoreCategory?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * Returns 0 because only strings and ints are written and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0;
    }

    /** Unknown category names fall back to the retail icon. */
    @DrawableRes
    fun getIcon(): Int {
        // Matching is exact and case-sensitive, so a name such as "Retail" falls to the else
        // branch.
        return when (name) {
            "adult" -> R.drawable.store_category_18
            "auto_and_moto" -> R.drawable.store_category_car
            "entertainment" -> R.drawable.store_category_entertainment
            "travel" -> R.drawable.store_category_travel
            "food_and_drink" -> R.drawable.store_category_food_drink
            "fashion" -> R.drawable.store_category_fashion
            "online" -> R.drawable.store_category_web
            "home_and_garden" -> R.drawable.store_category_home
            "electronics" -> R.drawable.store_category_electronics
            "pets" -> R.drawable.store_category_pets
            "services" -> R.drawable.store_category_services
            "toys" -> R.drawable.store_category_kids
            "sports_and_leisure" -> R.drawable.store_category_sports
            "retail" -> R.drawable.store_category_retail
            else -> R.drawable.store_category_retail
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // The Boolean is stored as 1 or 0, and createFromParcel treats any non-zero int as true.
        parcel.writeInt(if (visible) 1 else 0)
        parcel.writeString(display_name)
        // A null map writes only the flag 0. A present map writes 1, then its size, then each
        // pair, which matches the branch in createFromParcel.
        if (additional_info != null) {
            parcel.writeInt(1)
            parcel.writeInt(additional_info.size)
            for ((key, value) in additional_info) {
                parcel.writeString(key)
                parcel.writeString(value)
            }
        } else {
            parcel.writeInt(0)
        }
    }
}
