/*
 * A callback contract for reporting which payment option was chosen.
 */
package com.dranetor.app.ui.payment

import com.dranetor.app.api.payment.PaymentOption

interface PaymentOptionListener {
    fun onPaymentOptionSelected(paymentOption: PaymentOption)
}
