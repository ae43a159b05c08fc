package com.dranetor.app.ui.send

import com.dranetor.app.api.balance.Balance
import com.dranetor.app.api.error.ErrorResponse
import com.dranetor.app.api.globalData.Currency

/**
 * Implemented by the screen hosting the send flow. HowToSendDialog finds it among parent
 * fragments, the activity or the context.
 */
interface SendCallbacks {
    fun clearForm()
    fun showConfirmation(title: String, message: String, icon: Int)
    fun showSuccess()
    fun showFailure()
    /** The address the transfer goes to (typed or scanned). */
    var address: String
    /**
     * Nullable. HowToSendDialog treats null the same as false.
     */
    var isWithdrawal: Boolean?
    fun showError(error: ErrorResponse)
    /** Total (fee + equivalent) shown on the confirmation screen. */
    var amountText: String
    /** Currency of the transfer fee. */
    var selectedCurrency: Currency?
    fun refresh()
    fun dismiss()
    /** Active input of the amount display. */
    var amountType: Int
    /** Euro equivalent of the amount. */
    var reference: String
    /** Transfer fee. */
    var amount: Double
    /** Amount to send, in the currency's own units. */
    var recipient: String
    var balance: Balance?
    /** Withdraw session id (X-GCR-WithdrawSessionID). */
    var source: String
    fun goBack()
    var currency: Currency?
}
