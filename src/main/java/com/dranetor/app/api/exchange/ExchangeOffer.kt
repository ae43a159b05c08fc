/*
 * Parcelable exchange quote pairing source and target currency ids with fee, charged and received
 * amounts, plus nullable instant-mode counterparts.
 */
package com.dranetor.app.api.exchange

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Amounts stay as strings, so nothing here parses or rounds them.
 */
@Parcelize
data class ExchangeOffer(
    val amount_from: String,
    val currency_from: Int,
    val currency_to: Int,
    val exchange_amount: String,
    val charging_amount: String,
    val fee_amount: String,
    val fee_currency: Int,
    val instant_charging_amount: String?,
    val instant_fee_amount: String?,
    val instant_fee_currency: Int?,
    val instant_received_amount: String?,
    val amount_to: String,
    val received_amount: String,
    val offer_id: String?,
) : Parcelable
