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

    fun getCardNumber(): String?

    fun setCardNumber(value: String)

    fun getCardholderName(): String?

    fun setCardholderName(value: String)

    fun showAddCard(cardInfo: RawCardInformation? = null)

    fun getCardTokenSource(): CardTokenSource

    fun getInstantAmounts(): List<InstantAmountValue>

    fun getMaxAmount(): Int

    fun setMaxAmount(value: Int)

    fun getCurrency(): Currency

    fun setCurrency(value: Currency)

    fun getFiatAmount(): String

    fun setFiatAmount(value: String)

    fun getAmount2(): String

    fun setAmount(value: String)

    fun isLoading(): Boolean

    fun getTintColor(): Int

    fun setTintColor(value: Int)

    fun isEnabled(): Boolean

    fun handleThreeDSecure(data: ThreeDSecureData)

    fun showSuccess()

    /**
     * Both arguments may be omitted. The overload below takes a title, message and icon instead.
     */
    fun showError(exception: ErrorResponse? = null, message: String? = null)

    fun showError(title: String?, message: String?, icon: Int?)
}
