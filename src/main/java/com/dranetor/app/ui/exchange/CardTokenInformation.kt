/*
 * Wraps a CardToken as a CardTokenSource. The token query returns the last four characters of its
 * card number, and the card type lookup goes to the CardToken.
 */
package com.dranetor.app.ui.exchange

import com.dranetor.app.api.deposit.CardToken
import com.dranetor.app.api.deposit.CreditCardType

class CardTokenInformation(
    private val cardToken: CardToken
): CardTokenSource {
    private val bin = cardToken.card_number.takeLast(4)
    override fun getCardToken(): String = bin
    override suspend fun getCardType(): CreditCardType? = cardToken.getCardType()
    val cardToken2 get() = cardToken
}
