/*
 * Orders balances by the order field of their currency in the given list; compareValues places a
 * balance with no matching currency or a null order before every ordered one.
 */
package com.dranetor.app.ui.main.wallet

import com.dranetor.app.api.balance.Balance
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.util.forId

class CurrencyOrderComparator(private val currencies: List<Currency>) : Comparator<Balance> {

    override fun compare(a: Balance, b: Balance): Int {
        val orderA = currencies.forId(a.currency)?.order
        val orderB = currencies.forId(b.currency)?.order

        return compareValues(orderA, orderB)
    }
}
