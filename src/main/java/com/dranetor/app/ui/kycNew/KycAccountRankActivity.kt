/*
 * Shows the user's KYC account rank screen, filled according to their tier. A coroutine first
 * loads the stored KYC status and the remote profile; only after both return does it inflate the
 * layout. Every view lookup below therefore depends on that order. Tier-2 users (TIER2 or
 * TIER2LIMIT) get one list of tier-2 features, a monthly-limit subtitle and a Done button that
 * closes the screen. Everyone else gets the completed rank-1 list, a pending rank-2 list, a
 * full-limit subtitle with a booking prompt, and a button that leads to phone verification or call
 * booking.
 */
package com.dranetor.app.ui.kycNew

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.phone_verification.PhoneVerificationActivity
import com.dranetor.app.util.limitLeft
import com.dranetor.app.util.monthlyLimitLeft
import com.dranetor.app.util.statusID
import com.dranetor.app.util.KycTier
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.hide
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar

class KycAccountRankActivity: CoroutineAwareActivity() {

    /**
     * Rank-1 rows shown to users below tier 2. It is lazy because getString needs the activity's
     * resources, which are not available while the activity object is being constructed.
     */
    private val ranksCompleted by lazy {
        listOf(
            AccountRank(
                Name = getString(R.string.spend_transfer_withdraw),
                Label = getString(R.string.limit_100)
            ),
            AccountRank(
                Name = getString(R.string.buy_and_sell_crypto),
                Label = getString(R.string.eur_ammount_per_day)
            ),
            AccountRank(
                Name = getString(R.string.buy_euro_token_with_sepa),
                Label = getString(R.string.enabled)
            )
        )
    }

    /**
     * Single row for the rank-2 upgrade still ahead. It is the only list that sets tickerColor;
     * the other rows leave it at AccountRank's default.
     */
    private val ranksPending by lazy {
        listOf(
            AccountRank(
                tickerColor = Color.parseColor("#c8c8c8"),
                Name = getString(R.string.spend_transfer_withdraw),
                Label = getString(R.string.month_15000)
            ),
        )
    }

    /**
     * The same three features as ranksCompleted, except that the first row carries the monthly
     * label instead of the rank-1 limit.
     */
    private val tier2Ranks by lazy {
        listOf(
            AccountRank(
                Name = getString(R.string.spend_transfer_withdraw),
                Label = getString(R.string.month_15000)
            ),
            AccountRank(
                Name = getString(R.string.buy_and_sell_crypto),
                Label = getString(R.string.eur_ammount_per_day)
            ),
            AccountRank(
                Name = getString(R.string.buy_euro_token_with_sepa),
                Label = getString(R.string.enabled)
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both loads happen before setContentView, so the screen has no layout until they finish.
        launchSafe {

            val status = GlobalStorage.getKycStatus()
            val profile = ElipayApi.profile.getProfile()

            setContentView(R.layout.activity_kyc_account_rank)

            extendUnderStatusBar()
            setLightStatusBar(true)

            // Posting queues a second layout request on the container, run after the status-bar
            // changes above have been applied.
            findViewById<ConstraintLayout>(R.id.main_container).post {
                findViewById<ConstraintLayout>(R.id.main_container).requestLayout()
            }

            // The content extends under the status bar, so the title is pushed down by the bar
            // height; += keeps the margin set in XML, e.g. 16 px plus a 24 px bar gives 40 px.
            val titleTextView = findViewById<TextView>(R.id.title_text)
            val layoutParams = titleTextView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin += getStatusBarHeight()
            titleTextView.layoutParams = layoutParams

            // Tier 2 reuses the rank-1 list and label for rank 2, and hides the rank-2 section and
            // the later button entirely.
            if (status.statusID() in listOf(KycTier.TIER2, KycTier.TIER2LIMIT)) {

                findViewById<RecyclerView>(R.id.rv_pending_rank2).hide()
                findViewById<TextView>(R.id.rank2_label).hide()
                findViewById<android.widget.Button>(R.id.later_button).hide()
                findViewById<TextView>(R.id.label_rank1).text = getString(R.string.rank_2)

                // The rank-2 button loses its right drawable and becomes a plain Done button that
                // only closes the screen.
                findViewById<Button>(R.id.btn_rank2).apply {
                    text = getString(R.string.done)
                    drawableRight = null
                    setOnClickListener {
                        finish()
                    }
                }

                findViewById<RecyclerView>(R.id.rv_pending_rank1).adapter = AccountRankAdapter(tier2Ranks)
                findViewById<RecyclerView>(R.id.rv_pending_rank1).layoutManager = LinearLayoutManager(this@KycAccountRankActivity)

                // Shows the remaining monthly amount against the monthly cap, falling back to
                // 100.0 when the rules have no monthly_limit.
                findViewById<AppCompatTextView>(R.id.subtitle_text).text = getString(
                    R.string.you_have_left_of_the_limit,
                    formatMoney(
                        status.monthlyLimitLeft(),
                    ),
                    formatMoney(status.status.rules.monthly_limit?.toDouble() ?: 100.0)
                )

            } else {

                // Below tier 2 the remaining amount is measured against full_limit (also 100.0
                // when absent), with the booking prompt on a second line.
                findViewById<AppCompatTextView>(R.id.subtitle_text).text = getString(
                    R.string.you_have_left_of_the_limit,
                    formatMoney(
                        status.limitLeft(),
                    ),
                    formatMoney(status.status.rules.full_limit?.toDouble() ?: 100.0)
                ) + '\n' + getString(R.string.book_a_call_to_jump)
                findViewById<RecyclerView>(R.id.rv_pending_rank1).adapter = AccountRankAdapter(ranksCompleted)
                findViewById<RecyclerView>(R.id.rv_pending_rank1).layoutManager = LinearLayoutManager(this@KycAccountRankActivity)

                findViewById<RecyclerView>(R.id.rv_pending_rank2).adapter = AccountRankAdapter(ranksPending)
                findViewById<RecyclerView>(R.id.rv_pending_rank2).layoutManager = LinearLayoutManager(this@KycAccountRankActivity)

                findViewById<android.widget.Button>(R.id.later_button).setOnClickListener {
                    finish()
                }

                findViewById<Button>(R.id.btn_rank2).setOnClickListener {
                    // Only an explicit false goes to phone verification; a null profile or a null
                    // flag falls through to call booking.
                    if (profile.profile?.phone_number_verified == false) {
                        PhoneVerificationActivity.start(this@KycAccountRankActivity, false)
                    } else {
                        BookCallActivity.start(this@KycAccountRankActivity)
                    }
                }

            }
        }

    }

    companion object {

        /**
         * A null context makes this a no-op rather than a crash.
         */
        fun launch(context: Context?) {
            if (context != null) {
                context.startActivity(Intent(context, KycAccountRankActivity::class.java))
            }
        }

    }

}
