/*
 * Carries a configuration record across Android Parcels. writeToParcel and
 * CREATOR.createFromParcel must read and write the same fields in the same order. The nullable
 * is_numeric is sent with a leading presence flag. required_fields is written inline by its own
 * writeToParcel and read back through RequiredFields.CREATOR at the same position.
 */
package com.dranetor.app.api.globalData

import android.os.Parcel
import android.os.Parcelable

data class Configuration(
    val group: Int = 1,
    val allowed: Boolean = false,
    val enabled: Boolean = false,
    val label: String? = null,
    val is_numeric: Boolean? = null,
    val required_fields: RequiredFields = RequiredFields(),
    val default_currency: String = "",
    val default_language: String = ""
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(group)
        parcel.writeInt(if (allowed) 1 else 0)
        parcel.writeInt(if (enabled) 1 else 0)
        parcel.writeString(label)
        // A presence int comes before the value. Null writes only 0, true writes 1 then 1, and
        // false writes 1 then 0. The reader mirrors this: it reads the second int only when the
        // first one is non-zero.
        if (is_numeric != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (is_numeric) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        // The nested object is written straight into this parcel rather than through
        // writeParcelable. That is why createFromParcel must call RequiredFields.CREATOR at
        // exactly this point in the sequence.
        required_fields.writeToParcel(parcel, 0)
        parcel.writeString(default_currency)
        parcel.writeString(default_language)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Configuration> = object : Parcelable.Creator<Configuration> {
            override fun createFromParcel(parcel: Parcel): Configuration {
                return Configuration(
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                    RequiredFields.CREATOR.createFromParcel(parcel),
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<Configuration?> {
                return arrayOfNulls(size)
            }
        }
    }
}
