/*
 * Carries one referral link string in a single-field data class.
 */
package com.dranetor.app.api.loyalty

data class ReferralLinkResponse(
    val referral_link: String
)
