/*
 * Parcelable trade option that stores currency ids and resolves them on demand against
 * GlobalStorage's currency list.
 */
package com.dranetor.app.api.exchange

import android.os.Parcelable
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.globalData.Currency
import kotlinx.parcelize.Parcelize

@Parcelize
data class CurrencyTradeOption(
    val currency: Int,
    val tradable_currencies: List<Int>,
) : Parcelable {

    suspend fun getCurrency(): Currency{
        // first throws NoSuchElementException if no loaded currency has this id.
        return GlobalStorage.getCurrencies().first{it.id == currency}
    }

    suspend fun getTradableCurrencies(): List<Currency>{
        // Keeps GlobalStorage's order and silently drops ids with no matching currency.
        return GlobalStorage.getCurrencies().filter{tradable_currencies.contains(it.id)}
    }
}
