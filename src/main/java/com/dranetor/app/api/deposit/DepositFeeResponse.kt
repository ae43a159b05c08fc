/*
 * Parcelable deposit fee holding a type string and a numeric amount.
 */
package com.dranetor.app.api.deposit

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class DepositFeeResponse(
    val type: String,
    val amount: Double
) : Parcelable {
    /**
     * Fee channel names (FEE_*) and fee kind names (TYPE_*) as plain string constants.
     */
    companion object {
        const val FEE_CARD = "CARD"
        const val FEE_SEPA = "SEPA"
        const val TYPE_FIXED = "fixed"
        const val TYPE_PERCENT = "percent"
        const val TYPE_FIRST_TIME = "firstTime"
    }
}
