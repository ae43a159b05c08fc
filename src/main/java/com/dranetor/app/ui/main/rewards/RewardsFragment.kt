/*
 * Shows the user's loyalty balance and referral reward totals, and sends taps to the claim,
 * reward-list and invite flows. onViewCreated sets up the pending-rewards list and the button
 * listeners. Each onResume sets the invite button label, redraws from a LoyaltyInfoResponse stored
 * in the fragment arguments under "loyaltyInfo", and then reloads everything from ElipayApi and
 * redraws again. onPause passes the latest loyaltyInfo under that same key to
 * MainActivity.saveState. The invite texts depend on the GlobalStorage reward config and KYC
 * status, so their results change as those values load.
 */
package com.dranetor.app.ui.main.rewards

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.PaginatedResponse
import com.dranetor.app.api.loyalty.LoyaltyInfoResponse
import com.dranetor.app.api.loyalty.PaymentLoyaltyStatus
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.kyc.KycStatusActivity
import com.dranetor.app.ui.kycNew.UnlockKycDialog
import com.dranetor.app.ui.loyalty.ClaimRewardActivity
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.util.KycTier
import com.dranetor.app.util.canUseElipay
import com.dranetor.app.util.forId
import com.dranetor.app.util.forName
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.roundTo
import timber.log.Timber

class RewardsFragment : CoroutineAwareFragment() {
    override val layoutId: Int? = R.layout.fragment_rewards
    /**
     * The adapter gets its pages through fetchPaymentLoyaltyPage, and loadData calls refresh on it
     * on every resume, so the pending list is rebuilt each time the screen returns.
     */
    private val pendingAdapter = RewardsAdapter(2, this, this::fetchPaymentLoyaltyPage)
    private var loyaltyInfo: LoyaltyInfoResponse? = null
    /**
     * Only loadData sets this. A tap on the invite button before that call completes passes the
     * initial value to InviteFriendsDialog.
     */
    private var referralLink: String = ""

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // push the title below the status bar by adding its height to the top margin
        findView<TextView>(R.id.title_text).updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin += requireActivity().getStatusBarHeight()
        }
        findView<RecyclerView>(R.id.pending_list).apply {
            layoutManager = LinearLayoutManager(this@RewardsFragment.context)
            adapter = pendingAdapter
            // Tapping a pending reward opens a claim dialog. Its claim callback starts
            // ClaimRewardActivity for this fragment, with the tapped reward as loyaltyStatus.
            pendingAdapter.itemClickListener = {
                val dialog = ClaimRewardDialogFragment.newInstance(it)
                dialog.claimListener = {
                    ClaimRewardActivity.startForFragment(this@RewardsFragment, loyaltyStatus=it)
                }
                dialog.show(childFragmentManager, "crd")
            }
        }
        // This button and reward_button both open RewardsListActivity. They differ only in the
        // integer passed: 1 here and 2 below.
        findView<TextView>(R.id.invite_reward_button).setOnClickListener {
            RewardsListActivity.start(this, 1)
        }
        findView<TextView>(R.id.btn_invite_friends).setOnClickListener {
            // getKycStatus suspends, so the check runs in a coroutine. A user who passes
            // canUseElipay gets the invite dialog. A user whose verification is in progress goes
            // to the KYC status screen. Anyone else is shown the unlock-KYC dialog.
            launchSafe {
                val kycStatus = GlobalStorage.getKycStatus()
                if (kycStatus.canUseElipay()) {
                    val dialog = InviteFriendsDialog(referralLink)
                    dialog.show(childFragmentManager, null)
                } else {
                    if(kycStatus.verification_in_progress) {
                        KycStatusActivity.start(requireContext(), KycTier.VERIFICATION)
                    } else {
                        val dialog = UnlockKycDialog()
                        dialog.show(childFragmentManager, null)
                    }
                }
            }
        }
        findView<TextView>(R.id.reward_button).setOnClickListener {
            RewardsListActivity.start(this, 2)
        }
        super.onViewCreated(view,savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        launchSafe {
            // This reads the reward config cached by the previous loadData, so on the first resume
            // it can be null and the KYC branch decides the label. With a configured referral
            // amount of 0.0, the label is Friend_invites whatever the KYC status is.
            val config = GlobalStorage.rewardConfig
            val refConfig = config?.referral?.value
            if(refConfig != null && refConfig.amount == 0.0){
                findView<TextView>(R.id.invite_reward_button).text = getString(R.string.Friend_invites)
            } else {
                val kycStatus = GlobalStorage.getKycStatus()
                if(kycStatus.canUseElipay()) {
                    findView<TextView>(R.id.invite_reward_button).text = getString(R.string.invite_rewards)
                }
                else{
                    findView<TextView>(R.id.invite_reward_button).text = getString(R.string.Friend_invites)
                }
            }

            // Redrawing from the stored arguments first puts the last known amounts on screen
            // before the network calls in loadData finish.
            restoreLoyaltyInfo()
            loadData()
        }
    }

    /**
     * The safe cast makes this a no-op when the fragment is not hosted by MainActivity.
     */
    override fun onPause() {
        super.onPause()
        (context as? MainActivity)?.saveState(R.id.nav_loyalty, bundleOf(
            "loyaltyInfo" to loyaltyInfo
        ))
    }

    suspend fun fetchPaymentLoyaltyPage(pageIndex: Int): PaginatedResponse<PaymentLoyaltyStatus> {
        // pageIndex comes straight from the adapter. The other arguments are fixed, including the
        // "remaining" filter, a page size of 10 and "created" ordering.
        return ElipayApi.loyalty.getPaymentLoyaltyList("remaining", pageIndex, 10, 12, "created")
    }

    private suspend fun restoreLoyaltyInfo() {
        // With no stored parcel, loyaltyInfo becomes null and nothing is drawn until loadData
        // assigns a fresh value.
        loyaltyInfo = arguments?.getParcelable<LoyaltyInfoResponse>("loyaltyInfo")
        loyaltyInfo?.let {
            showLoyaltyAmount(it)
            updateLoyaltyAmounts(loyaltyInfo!!)
        }
    }

    private suspend fun loadData() {
        // A failure to load the reward config is only logged, which leaves any earlier
        // GlobalStorage.rewardConfig in place. The referral link and loyalty status calls are not
        // wrapped, so their exceptions leave loadData before anything is redrawn.
        pendingAdapter.refresh()
        try {
            val rewardConfig = ElipayApi.profile.getRewardConfig()
            GlobalStorage.rewardConfig = rewardConfig
        } catch (e: Exception) {
            Timber.d(e.toString())
        }
        referralLink = ElipayApi.loyalty.getRefferalLink().referral_link
        loyaltyInfo = ElipayApi.loyalty.getLoyaltyStatus()
        // The response is asserted non-null and passed to both redraw methods, the same way
        // restoreLoyaltyInfo does.
        showLoyaltyAmount(loyaltyInfo!!)
        updateLoyaltyAmounts(loyaltyInfo!!)
    }

    /**
     * Fills the referral section in one of three ways. With no referral entries, or with a BCH/BTC
     * total of zero, it shows promo text that depends on config and KYC. With a balance, it shows
     * the amounts styled large with their euro values.
     */
    private suspend fun updateLoyaltyAmounts(loyalty: LoyaltyInfoResponse) {
        val currencies = GlobalStorage.getCurrencies()
        // With no referral entries, the promo text is chosen and the method returns early, so the
        // amount views keep whatever they showed before.
        if (loyalty.referral.isEmpty())
        {
            val refConfig = GlobalStorage.rewardConfig?.referral?.value
            if (refConfig != null && refConfig.amount == 0.0) {
                findView<AppCompatTextView>(R.id.tv_message_invite).text = getString(R.string.Get_your_friends_in_on_the_action_and_enable_instant_and_free_transactions)
            } else {
                val kycStatus = GlobalStorage.getKycStatus()
                if(kycStatus.canUseElipay()) {
                    // Two different currency ids are looked up: the value's currency_id gives the
                    // display symbol, and the referral's own currency_id gives the symbol. A
                    // missing id falls back to -1 before forId. For an amount of 5.0, the middle
                    // format argument is the string "5.0".
                    val rewardConfig = GlobalStorage.getCurrencies().forId(GlobalStorage.rewardConfig?.referral?.value?.currency_id ?: -1)
                    val referralCurrency = GlobalStorage.getCurrencies().forId(GlobalStorage.rewardConfig?.referral?.currency_id ?: -1)
                    val mess = GlobalStorage.rewardConfig?.referral?.value?.amount.toString()
                    findView<AppCompatTextView>(R.id.tv_message_invite).text = getString(R.string.get_5_in_bitcoin_cash_for_every_added_friend_who_registers, rewardConfig?.display_symbol, mess, referralCurrency?.symbol)
                }
                else
                {
                    findView<AppCompatTextView>(R.id.tv_message_invite).text = getString(R.string.Get_your_friends_in_on_the_action_and_enable_instant_and_free_transactions)
                }
            }
            return;
        }
        val currency = currencies.forName("BCH")
        val currency2 = currencies.forName("BTC")
        // This keeps the first BCH entry and the first BTC entry. listOfNotNull drops any that are
        // missing, so the list holds zero to two items, with BCH first when both exist.
        val loyalties = listOfNotNull(
            loyalty.referral.firstOrNull({ it.currency == currency?.id }),
            loyalty.referral.firstOrNull({ it.currency == currency2?.id }))
        // An empty list sums to 0.0, so having no BCH or BTC entry also leads to the promo text.
        if (loyalties.sumOf { it.amount } == 0.0)
        {
            // Only an exact 0.0 picks the plain text here. A null config falls through to the KYC
            // branch.
            if(GlobalStorage.rewardConfig?.referral?.value?.amount == 0.0)
            {
               findView<AppCompatTextView>(R.id.tv_message_invite).text = getString(R.string.Get_your_friends_in_on_the_action_and_enable_instant_and_free_transactions)
            } else {
                val kycStatus = GlobalStorage.getKycStatus()
                if(kycStatus.canUseElipay()) {
                    val rewardConfig = GlobalStorage.getCurrencies().forId(GlobalStorage.rewardConfig?.referral?.value?.currency_id ?: -1)
                    val referralCurrency = GlobalStorage.getCurrencies().forId(GlobalStorage.rewardConfig?.referral?.currency_id ?: -1)
                    val refAmount = GlobalStorage.rewardConfig?.referral?.value?.amount
                    val mess = refAmount.toString()
                    findView<AppCompatTextView>(R.id.tv_message_invite).text = getString(R.string.get_5_in_bitcoin_cash_for_every_added_friend_who_registers, rewardConfig?.display_symbol, mess, referralCurrency?.symbol)
                }
                else {
                    findView<AppCompatTextView>(R.id.tv_message_invite).text = getString(R.string.Get_your_friends_in_on_the_action_and_enable_instant_and_free_transactions)
                }
            }
        }
        else{
            // With one entry, that entry is shown whichever of BCH or BTC it is. The large font,
            // typeface and colour are never reset, so they stay in place on later redraws.
            findView<AppCompatTextView>(R.id.tv_message_invite).text = formatCurrency(loyalties[0].amount, loyalties[0].getCurrency())
            findView<AppCompatTextView>(R.id.tv_message_invite).textSize = 26f
            findView<AppCompatTextView>(R.id.tv_message_invite).typeface  = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            findView<AppCompatTextView>(R.id.tv_message_invite).setTextColor(Color.parseColor("#4e7a7f"))
            findView<TextView>(R.id.tv_eur_convert_invite).visibility = View.VISIBLE
            findView<TextView>(R.id.tv_eur_convert_invite).text = formatMoney(loyalties[0].eur_amount.toDouble())
            // Two entries means both BCH and BTC were found. The main invite text is then
            // overwritten with the BTC amount and its euro value, and the BCH amount and its euro
            // value move to the separate bch_container row.
            if (loyalties.count() > 1) {
                findView<AppCompatTextView>(R.id.tv_message_invite).text = formatCurrency(loyalties[1].amount, loyalties[1].getCurrency())
                findView<ConstraintLayout>(R.id.bch_container).visibility = View.VISIBLE
                findView<TextView>(R.id.message_bch).text = formatCurrency(loyalties[0].amount, loyalties[0].getCurrency())
                findView<TextView>(R.id.tv_eur_convert_invite).text = formatMoney(loyalties[1].eur_amount.toDouble())
                findView<TextView>(R.id.tv_eur_convert_bch).text = formatMoney(loyalties[0].eur_amount.toDouble())
            }
        }
    }

    private fun showLoyaltyAmount(loyalty: LoyaltyInfoResponse) {
        // Only the first loyalty entry is used, and only when its amount is above zero. Otherwise
        // tv_message and tv_eur_convert keep their earlier state. The shown amount is rounded to 6
        // places by roundTo before " GoC" is added.
        if(loyalty.loyalty.isNotEmpty() && loyalty.loyalty[0].amount > 0.0) {
            findView<AppCompatTextView>(R.id.tv_message).text =
                roundTo(loyalty.loyalty[0].amount, 6).toString() + " GoC"
            findView<TextView>(R.id.tv_eur_convert).visibility = View.VISIBLE
            findView<TextView>(R.id.tv_eur_convert).text =
                formatMoney(loyalty.loyalty[0].eur_amount.toDouble())
            findView<AppCompatTextView>(R.id.tv_message).textSize = 26f
            findView<AppCompatTextView>(R.id.tv_message).typeface =
                Typeface.create("sans-serif-medium", Typeface.NORMAL);
            findView<AppCompatTextView>(R.id.tv_message).setTextColor(Color.parseColor("#ead219"))
        }
    }
}
