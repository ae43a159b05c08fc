package com.dranetor.app.ui.exchange

import com.dranetor.app.api.deposit.ThreeDSecureData
import com.dranetor.app.api.error.ErrorResponse
import com.dranetor.app.api.exchange.InstantAmountValue
import com.dranetor.app.api.globalData.Currency

/**
 * The contract the sell flow screens use to share amounts, currency and card data with their host,
 * and to show the outcome.
 */
interface SellFlowView {

    fun showCardEntry()

    /**
     * Reference id (a fresh UUID) of the current card payment, sent as ReferenceID.
     */
    var cardNumber: String

    /**
     * Offer id of the latest preview, sent as offer_id.
     */
    var offerId: String

    fun showAddCard(cardInfo: RawCardInformation? = null)

    val cardTokenSource: CardTokenSource?

    val instantAmounts: List<InstantAmountValue>

    /**
     * Index of the selected instant amount.
     */
    var maxAmount: Int

    var currency: Currency?

    /**
     * The crypto amount.
     */
    var fiatAmount: String

    /**
     * The EUR amount.
     */
    var amount2: String

    /**
     * True in the instant buy flow (fee strategy "subtraction").
     */
    val isInstantBuy: Boolean

    /**
     * The active input.
     */
    var tintColor: Int

    /**
     * True once a card was tokenized in this flow.
     */
    val enabled: Boolean

    fun handleThreeDSecure(data: ThreeDSecureData)

    fun showSuccess()

    /**
     * Both arguments may be omitted. The overload below takes a title, message and icon instead.
     */
    fun showError(exception: ErrorResponse? = null, message: String? = null)

    fun showError(title: String?, message: String?, icon: Int?)
}
