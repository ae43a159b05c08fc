/*
 * Supplies a card's type through a suspending call, and its token; either may be null.
 */
package com.dranetor.app.ui.exchange

import com.dranetor.app.api.deposit.CreditCardType

interface CardTokenSource {
    suspend fun getCardType(): CreditCardType?
    fun getCardToken(): String?
}
