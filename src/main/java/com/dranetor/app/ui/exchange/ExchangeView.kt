package com.dranetor.app.ui.exchange

import com.dranetor.app.api.balance.Balance
import com.dranetor.app.api.error.ErrorResponse

interface ExchangeView {
    /**
     * Stores the EUR amount the current offer gives.
     */
    fun showInfo(message: String)
    fun showSuccess()
    /**
     * The EUR amount.
     */
    var fromCurrency: String
    /**
     * The crypto amount.
     */
    var toCurrency: String
    /**
     * The active input.
     */
    var selectedIndex: Int
    val balance: Balance
    /**
     * Callers pass either an error response or a plain message.
     */
    fun showError(errorResponse: ErrorResponse? = null, message: String? = null)
    /**
     * Opens the sell preview.
     */
    fun clearInputs()
    fun showSummary(title: String?, message: String?, icon: Int?)
}
