package com.dranetor.app.ui.exchange

import com.dranetor.app.api.balance.Balance
import com.dranetor.app.api.error.ErrorResponse

interface ExchangeView {
    fun showInfo(message: String)
    fun hideLoading()
    fun getFromCurrency(): String
    fun getToCurrency(): String
    fun getSelectedIndex(): Int
    fun showNotification(message: String)
    fun getBalance(): Balance
    /**
     * Callers pass either an error response or a plain message.
     */
    fun showError(errorResponse: ErrorResponse? = null, message: String? = null)
    fun setStepIndex(index: Int)
    fun clearInputs()
    fun showSummary(amount: String, currency: String, fee: Int?)
}
