/*
 * Carries a country record across Android Parcels. Six string fields are written first, then the
 * nested Configuration inline, then country_code. CREATOR reads them back in that same order.
 */
package com.dranetor.app.api.globalData

import android.os.Parcel
import android.os.Parcelable

data class Country(
    val a2_iso_code: String = "",
    val name: String = "",
    val official_name: String = "",
    val a3_iso_code: String = "",
    val numeric_iso_code: String = "",
    val forced_sort_position: String = "",
    val configuration: Configuration = Configuration(),
    val country_code: String = ""
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(a2_iso_code)
        parcel.writeString(name)
        parcel.writeString(official_name)
        parcel.writeString(a3_iso_code)
        parcel.writeString(numeric_iso_code)
        parcel.writeString(forced_sort_position)
        // Configuration writes its fields directly into this parcel. Configuration.CREATOR must
        // therefore be read between forced_sort_position and country_code, or every later read
        // would shift.
        configuration.writeToParcel(parcel, 0)
        parcel.writeString(country_code)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Country> = object : Parcelable.Creator<Country> {
            override fun createFromParcel(parcel: Parcel): Country {
                // Each string is read with !!. writeToParcel only ever writes non-null String
                // fields, so a parcel it produced never yields null here. A null string at any of
                // these positions would throw NullPointerException.
                return Country(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    Configuration.CREATOR.createFromParcel(parcel),
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<Country?> {
                return arrayOfNulls(size)
            }
        }
    }
}
