package com.dranetor.app.ui.payment

import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.api.payment.PaymentOption
import com.dranetor.app.util.findById

/**
 * Sorts options ascending by their currency's order. Both currencies must be in the list, or the
 * !! throws.
 */
class CurrencyOrderComparator(private val currencies: List<Currency>): Comparator<PaymentOption> {
    override fun compare(first: PaymentOption, second: PaymentOption): Int {
        val firstCurrency = findById(currencies, first.currency)!!
        val secondCurrency = findById(currencies, second.currency)!!
        return compareValues(firstCurrency.order, secondCurrency.order)
    }
}
