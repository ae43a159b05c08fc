/*
 * Describes one action offered for a balance: its icon, its two text resources, a suspending
 * enabled check and the handler run with that balance.
 */
package com.dranetor.app.ui.exchange

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dranetor.app.api.balance.Balance

data class CurrencyAction(
    @DrawableRes val icon: Int,
    @StringRes val text: Int,
    @StringRes val subText: Int,
    val enabled: suspend (Balance) -> Boolean,
    val action: (Balance) -> Unit
)
