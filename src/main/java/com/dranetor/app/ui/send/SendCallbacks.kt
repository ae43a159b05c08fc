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
    fun showConfirmation(parameter: String, message: String, method: Int)
    fun showSuccess()
    fun showFailure()
    fun setCurrency(selectedCurrency: Currency)
    fun getAddress(): String
    fun setAddress(address: String)
    /**
     * Nullable. HowToSendDialog treats null the same as false.
     */
    fun isWithdrawal(): Boolean?
    fun showError(error: ErrorResponse)
    fun getAmountText(): String
    fun setWithdrawal(value: Boolean?)
    fun getSelectedCurrency(): Currency
    fun refresh()
    fun setNote(note: String?)
    fun setMessage(message: String?)
    fun dismiss()
    fun setStep(step: Int)
    fun getReference(): String?
    fun getAmount(): Double
    fun setRecipient(recipient: String)
    fun getStep(): Int
    fun getBalance(): Balance
    fun setCurrencyCode(currencyCode: String)
    fun getNote(): String?
    fun goBack()
    fun getCurrency(): Currency
    fun getSource(): String?
    fun setAmount(value: Double)
}
