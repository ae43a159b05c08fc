/*
 * Parcelable loyalty amount: a currency id, its amount and eur_amount.
 */
package com.dranetor.app.api.loyalty

import android.os.Parcelable
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.util.forId
import kotlinx.android.parcel.Parcelize

@Parcelize
data class LoyaltyInfo(val currency: Int, val amount: Double, val eur_amount: Double) : Parcelable {
    /**
     * Looks the id up in GlobalStorage's currency list; the result may be null.
     */
    suspend fun getCurrency(): Currency? {
        return GlobalStorage.getCurrencies().forId(currency)
    }
}
