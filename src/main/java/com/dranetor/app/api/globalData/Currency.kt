/*
 * Describes one currency as the currencies endpoint returns it, and lets it pass between Android
 * components as a Parcelable. Writing and reading are paired: writeToParcel emits the fields in a
 * fixed order, and the parcel constructor, reached through CREATOR, reads them back in that same
 * order. The derived properties depend on display_name alone. They map it to an icon, an info
 * icon, a sort rank and a tint colour, and tintedIcon combines the icon with the colour.
 */
package com.dranetor.app.api.globalData

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import com.dranetor.app.ElipayApplication
import com.dranetor.app.R

data class Currency(
    val id: Int,
    val name: String,
    val symbol: String,
    val display_name: String,
    val formatting: String,
    val decimal_places: Int,
    val display_symbol: String?,
    val fee: Int,
    val crypto: Boolean,
    val can_transfer: Boolean,
    val can_deposit: Boolean,
    val can_withdraw: Boolean,
    val active: Boolean,
    val network: String? = null
) : Parcelable {

    /**
     * Reads values in exactly the order writeToParcel writes them. Booleans arrive as ints, and
     * any non-zero value means true; the !! on the four required strings throws if a null was
     * written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()
    )

    /**
     * Keep this order in step with the parcel constructor: adding, removing or moving a field in
     * one place without the other shifts every later read. Booleans go out as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(symbol)
        parcel.writeString(display_name)
        parcel.writeString(formatting)
        parcel.writeInt(decimal_places)
        parcel.writeString(display_symbol)
        parcel.writeInt(fee)
        parcel.writeInt(if (crypto) 1 else 0)
        parcel.writeInt(if (can_transfer) 1 else 0)
        parcel.writeInt(if (can_deposit) 1 else 0)
        parcel.writeInt(if (can_withdraw) 1 else 0)
        parcel.writeInt(if (active) 1 else 0)
        parcel.writeString(network)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Exact, case-sensitive match on display_name; any unlisted name, including a different case
     * such as "btc", gets R.drawable.circle.
     */
    val icon: Int
        get() {
            return when (display_name) {
                "BTC" -> R.drawable.ic_bitcoin_black
                "ETH" -> R.drawable.ic_eth_black
                "LTC" -> R.drawable.ic_ltc_black
                "BCH" -> R.drawable.ic_bitcoin_cash_black
                "XRP" -> R.drawable.ic_xrp_black
                "USD" -> R.drawable.ic_usd_black
                "EUR" -> R.drawable.euro_icon
                "ELI" -> R.drawable.ic_eli_icon
                "ELI VIP" -> R.drawable.ic_eli_vip_black
                "GoCG" -> R.drawable.ic_goc_gift
                "GoC" -> R.drawable.ic_goc_transparent_icon
                "BNB" -> R.drawable.ic_bnb
                "XTZ" -> R.drawable.ic_xtz
                "VIB" -> R.drawable.ic_vib_black
                else -> R.drawable.circle
            }
        }

    /**
     * Names not listed, such as "ELI", get 1000, so under an ascending sort they land after every
     * listed currency: GoC (0), then BCH (1), then BTC (3).
     */
    val order: Int
        get() {
            return when (display_name) {
                "BTC" -> 3
                "ETH" -> 2
                "LTC" -> 10
                "BCH" -> 1
                "XRP" -> 8
                "USD" -> 7
                "EUR" -> 4
                "GoCG" -> 5
                "GoC" -> 0
                "ELI VIP" -> 9
                "BNB" -> 11
                "XTZ" -> 6
                "VIB" -> 12
                else -> 1000
            }
        }

    /**
     * Unlisted names, such as "USD" or "XRP", fall back to R.drawable.transparent.
     */
    val infoIcon: Int
        get() {
            return when (display_name) {
                "BTC" -> R.drawable.ic_btc_info
                "ETH" -> R.drawable.ic_eth_info
                "LTC" -> R.drawable.ic_ltc_info
                "BCH" -> R.drawable.ic_bch_info
                "EUR" -> R.drawable.ic_eur_info
                "GoCG" -> R.drawable.ic_goc_gift_info
                "GoC" -> R.drawable.ic_goc_info
                "ELI" -> R.drawable.ic_eli_borderless
                "BNB" -> R.drawable.ic_bnb_info
                "VIB" -> R.drawable.ic_vib_info
                "XTZ" -> R.drawable.ic_xtz_info
                else -> R.drawable.transparent
            }
        }

    /**
     * Zero is the no-tint value that tintedIcon checks, so "ELI", "GoCG" and every unlisted name
     * keep the drawable's own colours.
     */
    val color: Int
        get() = when (display_name) {
            "BTC" -> Color.parseColor("#fcc06f")
            "LTC" -> Color.parseColor("#848FA8")
            "BCH" -> Color.parseColor("#3fe5b3")
            "ETH" -> Color.parseColor("#617ee9")
            "VIB" -> Color.parseColor("#FF1F43")
            "ELI" -> 0
            "BNB" -> Color.parseColor("#F3BA2F")
            "GoCG" -> 0
            "XTZ" -> Color.parseColor("#437EEF")
            "GoC" -> Color.parseColor("#ffe702")
            else -> 0
        }

    /**
     * Loads a new Drawable through the application instance on each access. "EUR" swaps to
     * euro_icon_black and, with colour 0, stays untinted, while "BTC" loads ic_bitcoin_black and
     * tints it.
     */
    val tintedIcon: Drawable
        get() {
            val icon = if (display_name == "EUR") R.drawable.euro_icon_black else icon
            val drawable = ElipayApplication.instance.getDrawable(icon)!!
            if (color != 0)
                drawable.setTint(color)
            return drawable
        }

    /**
     * Android finds the creator through a static field named CREATOR, so the companion must keep
     * this name.
     */
    companion object CREATOR : Parcelable.Creator<Currency> {
        override fun createFromParcel(parcel: Parcel): Currency {
            return Currency(parcel)
        }

        override fun newArray(size: Int): Array<Currency?> {
            return arrayOfNulls(size)
        }
    }
}
