/*
 * Shows a KYC status screen whose layout and button actions depend on the KycTier passed in the
 * "status" extra. onCreate reads the tier, uses getLayoutResByStatus to choose the layout, then
 * calls setupButtons to wire the buttons found in that layout. Several tiers share one flow: on
 * click, fetch the profile, then open a web page if the phone number is verified, or phone
 * verification if not. Every button handler closes this screen after starting the next one.
 */
package com.dranetor.app.ui.kyc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.WebViewActivity
import com.dranetor.app.ui.deposit.DepositActivity
import com.dranetor.app.ui.kycNew.KycNewActivity
import com.dranetor.app.ui.phone_verification.PhoneVerificationActivity
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.KycTier

class KycStatusActivity : CoroutineAwareActivity() {

    /**
     * Must run after setContentView, because each findViewById looks only in the layout that
     * getLayoutResByStatus chose.
     */
    private fun setupButtons(status: KycTier) {
        when (status) {
            // TIER1PURCHASED, TIER1DEPOSIT and TIER1 have identical handlers, so a change to one
            // probably belongs in all three and in TIER2DECLINED.
            KycTier.TIER1PURCHASED -> {
                findViewById<Button>(R.id.positive_button).setOnClickListener {
                    launchSafe {
                        // The network call runs inside launchSafe. Nothing below it runs until the
                        // profile arrives, including finish().
                        val profile = ElipayApi.profile.getProfile().profile
                        // Comparing with true sends the user to phone verification when the
                        // profile or the flag is null.
                        if (profile?.phone_number_verified == true) {
                            WebViewActivity.launchWithUrl(this@KycStatusActivity, "https://booking.example/")
                        } else {
                            PhoneVerificationActivity.start(this@KycStatusActivity, false)
                        }
                        finish()
                    }
                }
            }
            KycTier.TIER1DEPOSIT -> {
                findViewById<Button>(R.id.positive_button).setOnClickListener {
                    launchSafe {
                        val profile = ElipayApi.profile.getProfile().profile
                        if (profile?.phone_number_verified == true) {
                            WebViewActivity.launchWithUrl(this@KycStatusActivity, "https://booking.example/")
                        } else {
                            PhoneVerificationActivity.start(this@KycStatusActivity, false)
                        }
                        finish()
                    }
                }
            }
            KycTier.TIER1 -> {
                findViewById<Button>(R.id.positive_button).setOnClickListener {
                    launchSafe {
                        val profile = ElipayApi.profile.getProfile().profile
                        if (profile?.phone_number_verified == true) {
                            WebViewActivity.launchWithUrl(this@KycStatusActivity, "https://booking.example/")
                        } else {
                            PhoneVerificationActivity.start(this@KycStatusActivity, false)
                        }
                        finish()
                    }
                }
            }
            // The flag is written as soon as this screen is shown for TIER2, not when the button
            // is pressed.
            KycTier.TIER2 -> {
                AppPrefs.tier2Shown = true
                findViewById<Button>(R.id.positive_button).setOnClickListener {
                    launchSafe {
                        DepositActivity.start(this@KycStatusActivity)
                        finish()
                    }
                }
            }
            // Declined states use ok_button rather than positive_button. DECLINED restarts the KYC
            // flow straight away, with no network call.
            KycTier.DECLINED -> {
                findViewById<Button>(R.id.ok_button).setOnClickListener {
                    KycNewActivity.start(this@KycStatusActivity)
                    finish()
                }
            }
            KycTier.TIER2DECLINED -> {
                findViewById<Button>(R.id.ok_button).setOnClickListener {
                    launchSafe {
                        val profile = ElipayApi.profile.getProfile().profile
                        if (profile?.phone_number_verified == true) {
                            WebViewActivity.launchWithUrl(this@KycStatusActivity, "https://booking.example/")
                        } else {
                            PhoneVerificationActivity.start(this@KycStatusActivity, false)
                        }
                        finish()
                    }
                }
            }
            else -> {
            }
        }
        // The safe call leaves a layout with no negative_button without a cancel action.
        // VERIFICATION and TIER2VERIFICATION get only this button.
        findViewById<Button>(R.id.negative_button)?.setOnClickListener { finish() }
    }

    /**
     * TIER1DEPOSIT and TIER1PURCHASED share the near-limit layout, and the two declined tiers
     * share the check-email layout.
     */
    private fun getLayoutResByStatus(status: KycTier): Int {
        return when (status) {
            KycTier.TIER1DEPOSIT,
            KycTier.TIER1PURCHASED -> R.layout.kyc_status_near_limit
            KycTier.TIER1 -> R.layout.kyc_status_full_limit
            KycTier.TIER2 -> R.layout.kyc_status_fully_unlocked
            KycTier.VERIFICATION,
            KycTier.TIER2VERIFICATION -> R.layout.kyc_status_verification
            KycTier.DECLINED,
            KycTier.TIER2DECLINED -> R.layout.kyc_status_check_email
            else -> 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the extra is missing or is not a KycTier, so start this screen
        // through start.
        val status = intent.getSerializableExtra("status") as KycTier
        setContentView(getLayoutResByStatus(status))
        setupButtons(status)
    }

    companion object {
        /**
         * Puts the tier in the "status" extra, the key that onCreate reads back.
         */
        fun start(context: Context, status: KycTier) {
            Intent(context, KycStatusActivity::class.java).apply {
                putExtra("status", status)
                context.startActivity(this)
            }
        }
    }
}
