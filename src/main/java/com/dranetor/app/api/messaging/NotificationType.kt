/*
 * Collects compile-time string constants that name notification kinds, grouped by prefix into kyc
 * tier outcomes, tokenback claims, referrals, exchange trades, missing kyc and deposits.
 */
package com.dranetor.app.api.messaging

object NotificationType {
    const val TIER_1_SUCCESS_DEPOSIT = "kyc_tier_1_success_deposit"
    /**
     * TIER_1_SUCCESS has numbered variants whose string values differ, so each one is a separate
     * kind.
     */
    const val TIER_1_SUCCESS = "kyc_tier_1_success"
    const val TIER_1_SUCCESS_2 = "kyc_tier_1_success_2"
    const val TIER_1_SUCCESS_3 = "kyc_tier_1_success_3"
    const val TIER_2_SUCCESS = "kyc_tier_2_success"
    const val TIER_1_REJECTED = "kyc_tier_1_rejected"
    const val CLAIM_TOKENBACK = "claim_tokenback"
    const val REFERRAL_REMINDER = "referral_reminder"
    const val REFERRAL_COMPLETE_PAYMENT = "referral_complete_payment"
    const val EXCHANGE_SOLD = "exchange_sold"
    const val EXCHANGE_PURCHASED = "exchange_purchased"
    const val USER_KYC_MISSING = "user_kyc_missing"
    const val DEPOSIT_COMPLETED = "deposit_completed"
}
