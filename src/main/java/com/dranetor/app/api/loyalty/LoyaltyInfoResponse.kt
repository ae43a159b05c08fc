/*
 * Loyalty and referral totals, each a list of LoyaltyInfo amounts.
 */
package com.dranetor.app.api.loyalty

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class LoyaltyInfoResponse(val loyalty: List<LoyaltyInfo>, val referral: List<LoyaltyInfo>) : Parcelable
