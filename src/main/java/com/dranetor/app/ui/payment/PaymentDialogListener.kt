package com.dranetor.app.ui.payment

// Интерфейс для связи
interface PaymentDialogListener {
    /**
     * Called by the claim dialogs on the nearest parent fragment, activity or context that
     * implements this.
     */
    fun onClaimLater()
    fun onClaim()
}
