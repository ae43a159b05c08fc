/*
 * Models one store record as Gson deserializes it and moves it between Android components through
 * a hand-written Parcelable format. Source also acts as a Spot whose source list is just itself.
 * writeToParcel and CREATOR.createFromParcel must write and read the same fields in the same
 * order, because the parcel holds no field names, so adding or moving a field means changing both.
 * mapBrandData is a separate step that copies franchise data into the store's own logo and tags.
 */
package com.dranetor.app.api.stores

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.TimeZone

data class Source(
    override var id: String,
    var address: String?,
    @SerializedName("full_name")
    override var name: String?,
    var source_opened: Boolean?,
    var email: String?,
    var phone: String?,
    @SerializedName("logo_url")
    override var logo: String?,
    override var lat: String?,
    override var lng: String?,

    /*
    * Time zone ID as passed to TimeZone.getTimeZone
    * */
    var source_timezone: String?,
    var postal_code: String?,
    var city: String?,
    var country: String?,
    var source_type: Int?,
    var website: String?,
    var is_new: Boolean?,
    var images: List<Image>,
    var new_working_hours: List<List<WorkingHour>>,
    var tags: ArrayList<StoreCategory>,
    val deleted: Boolean,
    val place_id: String?,
    val accepts_goc: Boolean?,
    var is_favourite: Boolean?,
    var franchise_logo: String?,
    val franchise_tags: StoreCategory?,
    val distance: Double,
    var brand: Franchise?

) : Parcelable, Spot {

    /**
     * Wraps this store in a one-element list, so Spot callers get a list containing only this
     * store.
     */
    override val sources: List<Source> get() = listOf(this)
    /**
     * Picks the first tag whose visible flag is set, in list order, and is null when tags is empty
     * or none is visible. After mapBrandData the franchise tag sits last, so it is chosen only if
     * no earlier tag is visible.
     */
    override val mainCategory: StoreCategory? get() = tags.find { it.visible }

    /**
     * Built afresh on each read. A null source_timezone falls back to GMT, and
     * TimeZone.getTimeZone also returns GMT for an ID it does not recognise, so this never yields
     * null.
     */
    val timezone: TimeZone
        get() = TimeZone.getTimeZone(
            source_timezone ?: "GMT"
        )

    /**
     * Overwrites logo with franchise_logo even when that is null, and appends franchise_tags to
     * tags. Each call appends again, so calling it twice leaves the franchise tag in tags twice.
     */
    fun mapBrandData() {
        logo = franchise_logo
        franchise_tags?.let { tags.add(it) }
    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable machinery looks
         * up by that name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Source> =
            object : Parcelable.Creator<Source> {
                override fun createFromParcel(source: Parcel): Source {
                    // Fields are read in exactly the order writeToParcel writes them. A null id
                    // throws IllegalArgumentException here.
                    val id: String = requireNotNull(source.readString())
                    val address = source.readString()
                    val full_name: String? = source.readString()
                    // Nullable booleans take two ints: a presence flag, then 1 or 0 for the value.
                    // For example, 1,0 reads as false, and a lone 0 reads as null with no second
                    // int consumed.
                    val source_opened = if (source.readInt() != 0) {
                        source.readInt() != 0
                    } else {
                        null
                    }
                    val email: String? = source.readString()
                    val phone: String? = source.readString()
                    val logo_url: String? = source.readString()
                    val lat: String? = source.readString()
                    val lng: String?= source.readString()
                    val timezone: String? = source.readString()
                    val postal_code: String? = source.readString()
                    val city: String? = source.readString()
                    val country: String? = source.readString()
                    val source_type = if (source.readInt() != 0) {
                        source.readInt()
                    } else {
                        null
                    }

                    val website: String? = source.readString()
                    val is_new = if (source.readInt() != 0) {
                        source.readInt() != 0
                    } else {
                        null
                    }

                    // Lists are a size followed by that many elements, each decoded by its own
                    // CREATOR.
                    val _size1 = source.readInt()
                    val images = ArrayList<Image>(_size1)
                    repeat(_size1) {
                        images.add(Image.CREATOR.createFromParcel(source))
                    }

                    // Working hours are a list of lists: the outer size, then each inner list's
                    // own size and elements. Two inner lists of 3 and 0 hours are laid out as 2,
                    // 3, h, h, h, 0.
                    val _size2 = source.readInt()
                    val new_working_hours = ArrayList<List<WorkingHour>>(_size2)
                    repeat(_size2) {
                        val _size3 = source.readInt()
                        val _tmp2 = ArrayList<com.dranetor.app.api.stores.WorkingHour>(_size3)
                        repeat(_size3) {
                            _tmp2.add(WorkingHour.CREATOR.createFromParcel(source))
                        }
                        new_working_hours.add(_tmp2)
                    }

                    val _size4 = source.readInt()
                    val tags = java.util.ArrayList<com.dranetor.app.api.stores.StoreCategory>(_size4)
                    repeat(_size4) {
                        tags.add(StoreCategory.CREATOR.createFromParcel(source))
                    }

                    // deleted is non-nullable, so it is a single int with no presence flag.
                    val deleted = source.readInt() != 0
                    val place_id: String? = source.readString()
                    val accepts_goc = if (source.readInt() != 0) {
                        source.readInt() != 0
                    } else {
                        null
                    }

                    val is_fav = if (source.readInt() != 0) {
                        source.readInt() != 0
                    } else {
                        null
                    }

                    val franchise_icon: String? = source.readString()
                    // Nullable parcelable objects use one presence int, followed by the object's
                    // own fields only when that int is nonzero.
                    val _tmp3 = source.readInt()
                    val tags_franchise = if (_tmp3 != 0) {
                        com.dranetor.app.api.stores.StoreCategory.CREATOR.createFromParcel(
                            source
                        )
                    } else {
                        null
                    }
                    // distance is a raw double with no flag, because the field is non-nullable.
                    val distance = source.readDouble()
                    val _tmp4 = source.readInt()
                    val brand = if (_tmp4 != 0) {
                        com.dranetor.app.api.stores.Franchise.CREATOR.createFromParcel(
                            source
                        )
                    } else {
                        null
                    }

                    // full_name and franchise_icon land in name and franchise_logo purely by their
                    // position in the constructor call.
                    return Source(
                        id, address, full_name, source_opened, email, phone,
                        logo_url, lat, lng, timezone, postal_code, city, country, source_type,
                        website, is_new, images, new_working_hours,
                        tags, deleted, place_id, accepts_goc, is_fav, franchise_icon, tags_franchise,
                        distance, brand
                    )
                }

                // Returns an empty array of the requested size for Android to fill when
                // unparcelling Source arrays.
                override fun newArray(size: Int): Array<Source?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order is the wire format and must match createFromParcel field for field. Nested
     * objects are written with flags 0 whatever flags this call receives.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(address)
        parcel.writeString(name)
        // Uses the presence-flag scheme that createFromParcel reads: true is written as 1,1, false
        // as 1,0 and null as a single 0.
        if (source_opened == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (source_opened!!) 1 else 0)
        }
        parcel.writeString(email)
        parcel.writeString(phone)
        parcel.writeString(logo)
        parcel.writeString(lat)
        parcel.writeString(lng)
        parcel.writeString(source_timezone)
        parcel.writeString(postal_code)
        parcel.writeString(city)
        parcel.writeString(country)
        if (source_type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(source_type!!)
        }
        parcel.writeString(website)
        if (is_new == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (is_new!!) 1 else 0)
        }
        parcel.writeInt(images.size)
        for (_item in images) {
            _item.writeToParcel(parcel, 0)
        }
        parcel.writeInt(new_working_hours.size)
        for (_item in new_working_hours) {
            parcel.writeInt(_item.size)
            for (_item_cur in _item) {
                _item_cur.writeToParcel(parcel, 0)
            }
        }
        parcel.writeInt(tags.size)
        for (_item in tags) {
            _item.writeToParcel(parcel, 0)
        }
        parcel.writeInt(if (deleted) 1 else 0)
        parcel.writeString(place_id)
        if (accepts_goc == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (accepts_goc!!) 1 else 0)
        }
        if (is_favourite == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (is_favourite!!) 1 else 0)
        }
        parcel.writeString(franchise_logo)
        // Writes a presence int, then the category's own fields only when it is present.
        if (franchise_tags == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            franchise_tags.writeToParcel(parcel, 0)
        }
        parcel.writeDouble(distance)
        if (brand == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            brand!!.writeToParcel(parcel, 0)
        }
    }
}
