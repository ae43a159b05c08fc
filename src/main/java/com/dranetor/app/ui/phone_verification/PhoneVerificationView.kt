/*
 * Screen actions for phone verification: number or code input, progress, errors, messages,
 * closing.
 */
package com.dranetor.app.ui.phone_verification

interface PhoneVerificationView {
    fun showNumberInput()
    fun showError()
    fun showMessage(message: String)
    fun close()
    fun isPhoneValid(): Boolean
    fun showProgress()
    fun hideProgress()
    fun showCodeInput()
}
