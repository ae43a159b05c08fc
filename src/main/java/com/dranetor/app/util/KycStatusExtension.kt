/*
 * Maps a KycStatusResponse to a KycTier in statusID, then derives the status screen's text, icons,
 * remaining limits, an access flag and the click actions from that tier. Every other member here
 * calls statusID again instead of storing a tier, so the branch order in statusID decides all of
 * them. Text comes from string resources through the given Context, images are drawable ids, and
 * the action members return lambdas that open an activity only when invoked.
 */
package com.dranetor.app.util

import android.content.Context
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.profile.KycStatusResponse
import com.dranetor.app.ui.kyc.KycStatusActivity
import com.dranetor.app.ui.kycNew.BookCallActivity
import com.dranetor.app.ui.kycNew.KycAccountRankActivity
import com.dranetor.app.ui.kycNew.KycNewActivity
import com.dranetor.app.ui.main.MainActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Branches are tested top to bottom and the first match wins. deposit_blocked picks between the
 * base tier and its TIER2 counterpart, so deposit_blocked false with verification_in_progress true
 * gives TIER2VERIFICATION. The declined_rules checks are reached only when the account is not
 * blocked, not in progress and not declined.
 */
fun KycStatusResponse.statusID(): KycTier = when {

    status.rules.deposit_blocked && verification_in_progress ->
        KycTier.VERIFICATION

    verification_in_progress ->
        KycTier.TIER2VERIFICATION

    status.rules.deposit_blocked && declined ->
        KycTier.DECLINED

    declined ->
        KycTier.TIER2DECLINED

    status.rules.deposit_blocked ->
        KycTier.REGISTERED

    status.rules.declined_rules == null && near_the_limit ->
        KycTier.TIER2LIMIT

    status.rules.declined_rules == null ->
        KycTier.TIER2

    else -> {
        // A null current_status counts as 0.0, so it leads to one of the two unpaid TIER1
        // variants.
        val currentStatus = current_status?.toDouble() ?: 0.0
        if (currentStatus == 0.0) {
            when {
                // GlobalStorage.hasDeposited is read on each call, so the same response can give
                // TIER1 or TIER1DEPOSIT at different times.
                GlobalStorage.hasDeposited -> KycTier.TIER1
                else -> KycTier.TIER1DEPOSIT
            }
        } else {
            KycTier.TIER1PURCHASED
        }
    }
}

fun KycStatusResponse.statusTitle(context: Context): String =
    when (statusID()) {
        KycTier.TIER1, KycTier.TIER1DEPOSIT ->
            context.getString(R.string.kyc_status_title_you_have_limit, status.rules.full_limit ?: "100")
        KycTier.TIER2DECLINED -> context.getString(R.string.video_identification_failed)
        KycTier.TIER2VERIFICATION,
        KycTier.VERIFICATION -> context.getString(R.string.kyc_status_title_checkup)
        KycTier.DECLINED -> context.getString(R.string.kyc_status_title_check_email)
        KycTier.TIER2LIMIT -> context.getString(R.string.tier_2_monthly_limit)
        KycTier.TIER2 -> context.getString(R.string.more_credit_unlocked)
        KycTier.REGISTERED -> context.getString(R.string.claim_5e_gift)
        // With full_limit 100 and current_status 30, the format arguments are 70.0 (from
        // limitLeft) and 100.0.
        KycTier.TIER1PURCHASED -> context.getString(
            R.string.kyc_status_tier1_payment,
            limitLeft(),
            status.rules.full_limit?.toDouble() ?: 100.0
        )
        else -> ""
    }

fun KycStatusResponse.statusSubtitle(context: Context): String =
    when (statusID()) {
        KycTier.TIER1, KycTier.TIER1DEPOSIT -> context.getString(R.string.kyc_status_subtitle_unlock_more)
        KycTier.TIER1PURCHASED -> context.getString(R.string.kyc_status_subtitle_unlock_more)
        KycTier.TIER2DECLINED -> context.getString(R.string.check_email_call)
        KycTier.TIER2VERIFICATION, KycTier.VERIFICATION -> context.getString(R.string.kyc_status_subtitle_personal_data_check_in_progress)
        KycTier.DECLINED -> context.getString(R.string.kyc_status_subtitle_problem_with_activation)
        KycTier.TIER2LIMIT -> context.getString(R.string.you_are_close_to_limit)
        KycTier.TIER2 -> context.getString(R.string.kyc_status_subtitle_unlocked)
        KycTier.REGISTERED -> context.getString(R.string.kyc_status_subtitle_and_start_using)
        else -> ""
    }

/**
 * Unlike statusImage, TIER2DECLINED falls to the unlock drawable here.
 */
val KycStatusResponse.settingsImage
    get() = when (statusID()) {
        KycTier.TIER2VERIFICATION, KycTier.VERIFICATION -> R.drawable.kyc_status_in_progress
        KycTier.DECLINED -> R.drawable.kyc_status_check_mail
        else -> R.drawable.kyc_status_unlock_elipay
    }

val KycStatusResponse.statusImage
    get() = when (statusID()) {
        KycTier.TIER2VERIFICATION, KycTier.VERIFICATION -> R.drawable.kyc_status_in_progress
        KycTier.TIER2DECLINED, KycTier.DECLINED -> R.drawable.kyc_status_check_mail
        KycTier.REGISTERED -> R.drawable.kyc_status_unlock_elipay
        else -> R.drawable.notification_icon
    }

/**
 * Null full_limit is taken as 100.0 and null current_status as 0.0, so 100 and 30 give 70.0. A
 * current_status above the limit gives a negative result.
 */
fun KycStatusResponse.limitLeft() = (status.rules.full_limit?.toDouble() ?: 100.0) - (current_status?.toDouble() ?: 0.0)

/**
 * Subtracts the same current_status as limitLeft, only from monthly_limit (default 100.0).
 */
fun KycStatusResponse.monthlyLimitLeft() = (status.rules.monthly_limit?.toDouble() ?: 100.0) - (current_status?.toDouble() ?: 0.0)

fun KycStatusResponse.settingsTitle(context: Context): String =
    when (statusID()) {
        KycTier.REGISTERED -> context.getString(R.string.kyc_status_title_unlock_elipay)
        KycTier.TIER2DECLINED, KycTier.TIER1, KycTier.TIER1DEPOSIT, KycTier.TIER1PURCHASED, KycTier.TIER2, KycTier.TIER2LIMIT -> context.getString(R.string.account_rank)
        KycTier.TIER2VERIFICATION, KycTier.VERIFICATION -> context.getString(R.string.kyc_status_title_checkup)
        KycTier.DECLINED -> context.getString(R.string.kyc_status_title_check_email)
        else -> ""
    }

/**
 * VERIFICATION, DECLINED and REGISTERED are exactly the tiers statusID returns when
 * deposit_blocked is true, so this is false only for blocked deposits.
 */
fun KycStatusResponse.canUseElipay(): Boolean = when (statusID()) {
    KycTier.VERIFICATION, KycTier.DECLINED, KycTier.REGISTERED -> false
    else -> true
}

/** action in app settings */
fun KycStatusResponse.launchSettingsAction(): (Context) -> Unit = when (statusID()) {
    KycTier.DECLINED, KycTier.REGISTERED -> { context -> KycNewActivity.start(context) }
    // The lambda calls statusID again when it runs, so the tier passed is the one at click time.
    KycTier.VERIFICATION, KycTier.TIER2VERIFICATION -> { context -> KycStatusActivity.start(context, statusID()) }
    else -> { context -> KycAccountRankActivity.launch(context) }
}

/**
 * Null means no action. TIER2LIMIT falls to the else branch and never gets one.
 */
fun KycStatusResponse.launchAction(): ((Context) -> Unit)? =
    when (statusID()) {
        // TIER2 gets an action only while AppPrefs.tier2Shown is false.
        KycTier.TIER2 -> if (!AppPrefs.tier2Shown) {
            { context ->
                GlobalScope.launch {
                    // The transactions destination id is passed so MainActivity opens on it.
                    MainActivity.start(context, R.id.nav_transactions)
                }
            }
        } else null
        KycTier.TIER2DECLINED -> { context -> BookCallActivity.start(context) }
        // The TIER1 variants depend on GlobalStorage.hasDeposited, so the tier recomputed at click
        // time can differ from the tier that picked this branch.
        KycTier.VERIFICATION, KycTier.TIER2VERIFICATION, KycTier.TIER1, KycTier.TIER1PURCHASED, KycTier.TIER1DEPOSIT -> { context -> KycStatusActivity.start(context, statusID()) }
        KycTier.DECLINED, KycTier.REGISTERED -> { context -> KycNewActivity.start(context) }
        else -> null
    }
