/*
 * Sorts payment options in ascending order of the order field on each option's currency, which it
 * looks up by id in the list passed in.
 */
package com.dranetor.app.ui.payment

import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.api.payment.PaymentOption
import com.dranetor.app.util.forId

class CurrencyOrderComparator(private val currencies: List<Currency>): Comparator<PaymentOption> {
    override fun compare(first: PaymentOption, second: PaymentOption): Int {
        // Throws if either option's currency is not in the list.
        val firstCurrency = currencies.forId(first.currency)!!
        val secondCurrency = currencies.forId(second.currency)!!
        return compareValues(firstCurrency.order, secondCurrency.order)
    }
}
