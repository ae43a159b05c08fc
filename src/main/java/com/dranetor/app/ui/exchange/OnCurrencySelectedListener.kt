/*
 * Callback contract for receiving the currency the user picked.
 */
package com.dranetor.app.ui.exchange

import com.dranetor.app.api.globalData.Currency

interface OnCurrencySelectedListener {
    fun onCurrencySelected(currency: Currency)
}
