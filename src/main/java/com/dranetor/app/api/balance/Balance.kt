/*
 * Parcelable balance whose currency field is a numeric id, resolved against the currency list from
 * GlobalStorage.
 */
package com.dranetor.app.api.balance

import android.os.Parcelable

import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.globalData.Currency

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Balance(
    var currency: Int,
    var amount: String,
    var euro_amount: Double
): Parcelable {
    /**
     * Throws NoSuchElementException when no currency matches; getCurrency returns null instead.
     */
    suspend fun requireCurrency(): Currency {
        return GlobalStorage.getCurrencies().first { it.id == currency }
    }

    suspend fun getCurrency(): Currency? {
        return GlobalStorage.getCurrencies().firstOrNull { it.id == currency }
    }
}
