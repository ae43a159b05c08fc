package com.dranetor.app.api.auth

import android.os.Parcel
import android.os.Parcelable

/**
 * The session user. A non-empty source list marks a merchant account. Written and read inline by
 * Payment's parcel, so both sides here must keep the same order.
 */
data class User(
    val source: List<UserSource>
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(source.size)
        source.forEach {
            parcel.writeString(it.full_name)
            parcel.writeInt(if (it.source_type != null) 1 else 0)
            parcel.writeInt(it.source_type ?: 0)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User = User(List(parcel.readInt()) {
            val name = parcel.readString()
            val hasType = parcel.readInt() != 0
            val type = parcel.readInt()
            UserSource(name, if (hasType) type else null)
        })

        override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
    }
}

/**
 * A store (source) of a merchant account; source_type 2 is an online store.
 */
data class UserSource(
    val full_name: String?,
    val source_type: Int?
)
