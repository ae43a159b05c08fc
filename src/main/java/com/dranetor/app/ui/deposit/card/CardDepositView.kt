/*
 * Contract between the card deposit screens and their host: the host holds the fees, amount,
 * request id and card source, and switches screens on success, failure, tokenization or
 * confirmation.
 */
package com.dranetor.app.ui.deposit.card

import com.dranetor.app.api.deposit.DepositFeeResponse
import com.dranetor.app.api.error.ErrorResponse
import com.dranetor.app.ui.exchange.CardTokenSource
import com.dranetor.app.ui.exchange.RawCardInformation

interface CardDepositView {
    fun showError(response: ErrorResponse?)

    val requestId: String

    val depositFee: Map<String, DepositFeeResponse>

    var amount: Double

    var amountText: String

    fun showDepositSuccess()

    fun depositFailed(response: ErrorResponse? = null)

    fun showCardTokenizationScreen(cardInformation: RawCardInformation? = null)

    val isCardTokenized: Boolean

    fun showConfirmation()

    val cardInformation: CardTokenSource?
}
