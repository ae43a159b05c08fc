/*
 * Shows one of two lists in a single RecyclerView, chosen by the "type" Intent extra. If type is 1
 * or missing, it lists referred users with currency data; for any other value, it lists claimed
 * purchase rewards paged through RewardsAdapter. The referral path picks title texts from the
 * reward config and KYC status, then fetches currencies alongside the referred users and switches
 * between the list and an empty view. The rewards path opens transaction details when a row is
 * tapped. It also applies results for request code 20 by replacing or removing the returned
 * status.
 */
package com.dranetor.app.ui.main.rewards

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.PaginatedResponse
import com.dranetor.app.api.loyalty.PaymentLoyaltyStatus
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.TransactionDetailsActivity
import com.dranetor.app.ui.loyalty.ReferralAdapter
import com.dranetor.app.util.canUseElipay
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar
import kotlinx.coroutines.async

class RewardsListActivity : CoroutineAwareActivity() {
    val loyaltyAdapter: ReferralAdapter = ReferralAdapter()
    /**
     * Created with the activity itself as its coroutine scope and the bound loadRewards as its
     * page callback.
     */
    val rewardsAdapter = RewardsAdapter(3, coroutineScope = this, itemCallback = ::loadRewards)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rewards_list)
        extendUnderStatusBar()
        setLightStatusBar(true)

        // A missing extra defaults to 1, so starting without a type shows referrals.
        intent.getIntExtra("type", 1).also {
            if (it == 1) {
                loadReferrals()
            } else {
                setupRewards()
            }
        }
    }

    private fun loadReferrals() {
        launchSafe {
            val rewardConfig = GlobalStorage.getRewardConfig()
            // A null config, referral, value or amount yields null, which is not 0.0, so referrals
            // count as active; only an amount of exactly 0.0 turns them off.
            val isReferralActive = rewardConfig?.referral?.value?.amount != 0.0

            // && short-circuits, so the KYC status is fetched only when referrals are active.
            val hasElipay = isReferralActive && GlobalStorage.getKycStatus().canUseElipay()

            when {
                hasElipay -> {
                    findViewById<TextView>(R.id.title_text).text = getString(R.string.invite_rewards)
                    findViewById<TextView>(R.id.textView3).text =
                        getString(R.string.no_invites_text)
                }

                else -> {
                    findViewById<TextView>(R.id.title_text).text =
                        getString(R.string.Friend_invites)
                    findViewById<TextView>(R.id.textView3).text =
                        getString(R.string.whoops_no_invites_yet)
                }
            }



            // The list is wired before the network calls, so the adapter is in place when its data
            // arrives.
            findViewById<RecyclerView>(R.id.reward_list).also {
                it.layoutManager = LinearLayoutManager(this@RewardsListActivity)
                it.adapter = loyaltyAdapter
                it.addItemDecoration(
                    DividerItemDecoration(
                        this@RewardsListActivity, DividerItemDecoration.VERTICAL
                    )
                )
            }
            // Currencies load concurrently while the referred users are fetched; they are awaited
            // only after the users are assigned, so the adapter receives users first.
            val currenciesDeferred = async {
                GlobalStorage.getCurrencies()
            }
            val referedUsers = ElipayApi.loyalty.getRefferedUsers()

            // Null and empty results both hide the scroll view and show the empty-invites view.
            if (referedUsers.isNullOrEmpty()) {
                findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.GONE
                findViewById<View>(R.id.no_invite_rewards).visibility = View.VISIBLE
            } else {
                findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.VISIBLE
                findViewById<View>(R.id.no_invite_rewards).visibility = View.GONE
            }

            // Assigned even when null or empty, replacing any earlier list.
            loyaltyAdapter.referralUsers_ = referedUsers

            loyaltyAdapter.currencies = currenciesDeferred.await()
        }


    }

    private fun setupRewards() {
        findViewById<TextView>(R.id.title_text).text =
            getString(R.string.all_purchase_rewards)

        findViewById<RecyclerView>(R.id.reward_list).also {
            it.layoutManager = LinearLayoutManager(this@RewardsListActivity)
            it.adapter = rewardsAdapter
            // This list gets month header decoration, whereas the referral list gets plain
            // dividers.
            it.addItemDecoration(MonthHeaderDecoration(this@RewardsListActivity))
        }

        rewardsAdapter.itemClickListener = { status ->
            launchSafe {
                // Only the first transaction returned for the payment_id is opened; first() throws
                // on an empty result, and this happens inside launchSafe.
                ElipayApi.transaction.getTransaction(status.payment_id).first().also {
                    TransactionDetailsActivity.start(this@RewardsListActivity, it)
                }
            }
        }

        // For request code 20, result 1 replaces the matching item and result 2 removes it; other
        // result codes, or a result without "loyaltyStatus", change nothing.
        registerActivityResultHandler(20) { resultCode, data ->
            data?.getParcelableExtra<PaymentLoyaltyStatus>("loyaltyStatus")?.let { status ->
                when (resultCode) {
                    1 -> {
                        rewardsAdapter.replaceItem(status)
                    }
                    2 -> {
                        rewardsAdapter.removeItem(status)
                    }
                }
            }
        }
    }

    /**
     * Called by rewardsAdapter through itemCallback with the page number it needs.
     */
    suspend fun loadRewards(page: Int): PaginatedResponse<PaymentLoyaltyStatus> {
        // Each page holds 10 claimed rewards, newest first (the default order).
        return ElipayApi.loyalty.getPaymentLoyaltyList("claimed", page, 10)
    }

    companion object {
        /**
         * The fragment's activity serves as the Intent context, and the type value picks which
         * list onCreate shows.
         */
        fun start(fragment: Fragment, type: Int) {
            val intent = Intent(fragment.activity, RewardsListActivity::class.java).apply {
                putExtra("type", type)
            }
            fragment.startActivity(intent)
        }
    }
}
