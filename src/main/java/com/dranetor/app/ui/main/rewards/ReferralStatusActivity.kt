/*
 * Screen chosen at creation from the cached reward config. A referral reward amount of exactly 0.0
 * shows the friend-joined state. Any other value, including a missing config, loads the config and
 * currencies inside launchSafe and shows the earned reward. Both states share one layout and
 * differ only in image, texts and what the confirm button does. No intent extras are read, so all
 * content comes from GlobalStorage.
 */
package com.dranetor.app.ui.main.rewards

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.send.SendActivity
import com.dranetor.app.util.forId

/**
 * Informs the user about a referred friend: either that the friend joined
 * (no reward configured) or that the friend's first purchase earned a reward.
 */
class ReferralStatusActivity : CoroutineAwareActivity() {

    fun showNoRewardState() {
        findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_refferal_no_reward_img)
        findViewById<TextView>(R.id.title_text).apply {
            text = getString(
                R.string.your_friend_successfully_joined
            )
        }
        findViewById<TextView>(R.id.subtitle_text).apply {
            setText(R.string.instant_and_free_transactions_enabled)
        }
        findViewById<Button>(R.id.confirm_button).apply {
            setText(R.string.send_funds)
        }
        findViewById<Button>(R.id.confirm_button).setOnClickListener {
            // Finishing before starting SendActivity keeps this screen off the back stack.
            finish()
            SendActivity.start(this@ReferralStatusActivity)
        }
    }

    fun setRewardLayout() {
        launchSafe {
            // Fetched through getRewardConfig here because the rewardConfig property read in
            // onCreate may be null.
            val rewardConfig = GlobalStorage.getRewardConfig()
            // Two different currencies are used: the one the reward value is in, shown by
            // display_symbol, and the referral's own currency_id, shown by symbol. If forId finds
            // no match, null goes into the string format.
            val currency =
                GlobalStorage.getCurrencies().forId(rewardConfig.referral.value.currency_id)
            val rewardCurrency =
                GlobalStorage.getCurrencies().forId(rewardConfig.referral.currency_id)
            val rewardAmount = rewardConfig.referral.value.amount.toString()
            findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_reward_img_large)
            findViewById<TextView>(R.id.title_text).apply {
                text = getString(
                    R.string.you_got_in_crypto_currency,
                    currency?.display_symbol,
                    rewardAmount,
                    rewardCurrency?.symbol
                )
            }
            findViewById<TextView>(R.id.subtitle_text).apply {
                text = getString(
                    R.string.your_friend_completed_first_purchase
                )
            }
            findViewById<Button>(R.id.confirm_button).apply {
                text = getString(R.string.open_spots)
            }
            findViewById<Button>(R.id.confirm_button).setOnClickListener {
                // Unlike the no-reward state, this does not finish, so this screen stays on the
                // back stack.
                MainActivity.start(this@ReferralStatusActivity, R.id.nav_stores)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral_status)

        // Only an exact 0.0 selects the no-reward state. A null config, referral or value makes
        // the comparison false and leads to setRewardLayout.
        if (GlobalStorage.rewardConfig?.referral?.value?.amount == 0.0) {
            showNoRewardState()
        } else {
            setRewardLayout()
        }
    }

    companion object Launcher {
        fun start(context: Context) {
            val intent = Intent(context, ReferralStatusActivity::class.java)
            context.startActivity(intent)
        }
    }
}
