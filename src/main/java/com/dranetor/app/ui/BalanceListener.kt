/*
 * Receives a balance update; the balance passed in may be null.
 */
package com.dranetor.app.ui

import com.dranetor.app.api.balance.Balance

interface BalanceListener {
    fun onBalanceChanged(balance: Balance?)
}
