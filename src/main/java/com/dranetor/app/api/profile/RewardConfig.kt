/*
 * Response of getRewardConfig, pairing the KYC and referral reward settings.
 */
package com.dranetor.app.api.profile

data class RewardConfig(val kyc: KycRewardConfig, val referral: ReferralRewardConfig)
