/*
 * Holds display data for one rank row; a tickerColor of 0 means no colour is set.
 */
package com.dranetor.app.ui.kycNew

import androidx.annotation.ColorInt

data class AccountRank(
    @ColorInt
    val tickerColor: Int = 0,
    val Name: String = "",
    val Label: String = ""
)
