/*
 * Orders balances by euro_amount, largest first, by swapping the operands to compareValues.
 */
package com.dranetor.app.ui.send

import com.dranetor.app.api.balance.Balance

class EuroAmountComparator: Comparator<Balance> {
    override fun compare(
        o1: Balance,
        o2: Balance
    ): Int {
        return compareValues(o2.euro_amount, o1.euro_amount)
    }
}
