/*
 * Shows a popup after KYC that refreshes the reward config in GlobalStorage, then fills the title
 * and image from the kyc reward. The fetch runs in launchSafe, so both buttons are wired before
 * the text arrives. One button opens KycAccountRankActivity, and the other returns result 1 to the
 * launching fragment.
 */
package com.dranetor.app.ui.main.dashboard

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.kycNew.KycAccountRankActivity
import com.dranetor.app.util.forId
import timber.log.Timber

class KycEuroPopupActivity : CoroutineAwareActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_euro_popup)
        launchSafe {
            try {
                GlobalStorage.apply {
                    rewardConfig = ElipayApi.profile.getRewardConfig()
                }
            } catch (e: Exception) {
                Timber.d(e.toString())
                // A failed fetch still renders from a config stored earlier; the popup is left
                // unfilled only when no config exists.
                if (GlobalStorage.rewardConfig == null) return@launchSafe
            }
            // With no config at all the title stays unset. Only an amount of exactly zero shows the
            // unlocked text.
            if (GlobalStorage.rewardConfig?.kyc?.value?.amount == 0.0) {
                findViewById<TextView>(R.id.title_text).setText(R.string.you_unlocked_elly)
                findViewById<ImageView>(R.id.image).setImageResource(R.drawable.kyc_safe)
            } else {
                // The value's currency supplies the display symbol and the kyc-level currency_id
                // supplies the symbol, and a null id becomes -1 before the forId lookup.
                findViewById<TextView>(R.id.title_text).text =
                    getString(
                            R.string.you_got_currency_amount,
                            GlobalStorage.getCurrencies().forId(GlobalStorage.rewardConfig?.kyc?.value?.currency_id ?: -1)?.display_symbol,
                            GlobalStorage.rewardConfig?.kyc?.value?.amount.toString(),
                            GlobalStorage.getCurrencies().forId(GlobalStorage.rewardConfig?.kyc?.currency_id ?: -1)?.symbol
                    )

                findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_success_1)
            }
        }
        findViewById<Button>(R.id.dashboard_button).setOnClickListener {
            KycAccountRankActivity.launch(this)
            finish()
        }
        findViewById<com.dranetor.app.ui.components.Button>(R.id.stores_button).setOnClickListener {
            // The launching fragment receives result code 1 together with request code 12.
            setResult(1)
            finish()
        }
    }

    companion object {
        fun launch(fragment: Fragment) {
            // Request code 12 lets the fragment recognise this popup's result.
            fragment.startActivityForResult(
                Intent(fragment.requireContext(), KycEuroPopupActivity::class.java),
                12
            )
        }
    }
}
