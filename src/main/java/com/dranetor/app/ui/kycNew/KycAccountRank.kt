/*
 * Shows two lists of account limits in two RecyclerViews and wires up two buttons. The later
 * button resolves a KycActions target once, when the view is created, and calls navigateToMain on
 * it. The other button fetches the profile and opens BookCallActivity or PhoneVerificationActivity
 * depending on phone verification, then finishes the host activity. The title's top margin is also
 * pushed down by the status bar height.
 */
package com.dranetor.app.ui.kycNew

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.phone_verification.PhoneVerificationActivity
import com.dranetor.app.util.getStatusBarHeight

class KycAccountRank : CoroutineAwareFragment() {

    override val layoutId = R.layout.fragment_kyc_account_rank

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val title = requireView().findViewById<TextView>(R.id.title)
        val params = title.layoutParams as ViewGroup.MarginLayoutParams
        // The inflated layout margin is kept and the status bar height is added to it. The title
        // therefore sits that far lower on each newly created view.
        params.topMargin += requireActivity().getStatusBarHeight()
        title.layoutParams = params

        // Three rows for the first list. Each row pairs a string resource for the name with one
        // for its label.
        val EU_rank = listOf(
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
            ))

        // The named tickerColor argument comes first; the label and value follow positionally.
        val UK_rank = listOf(AccountRank(tickerColor = Color.parseColor("#c8c8c8"),
            getString(R.string.spend_transfer_withdraw),
            getString(R.string.month_15000)
        ))


        // Each list gets its own adapter. The first adapter feeds rv_pending_rank1 and the second
        // feeds rv_pending_rank2.
        val rv_rank_adapter_1 = AccountRankAdapter(EU_rank)
        val rv_rank_adapter_2 =
            AccountRankAdapter(UK_rank)

        requireView().findViewById<RecyclerView>(R.id.rv_pending_rank1).apply {
            adapter = rv_rank_adapter_1

            // LinearLayoutManager lays out the rows in a vertical list by default.
            layoutManager = LinearLayoutManager(this@KycAccountRank.context)

        }
        requireView().findViewById<RecyclerView>(R.id.rv_pending_rank2).apply {
            adapter = rv_rank_adapter_2

            layoutManager = LinearLayoutManager(this@KycAccountRank.context)

        }

        // Walk up the parent fragments looking for KycActions; when the chain runs out,
        // fall back to the hosting activity or the context.
        var parent: Fragment? = parentFragment
        // The loop checks the current parent, then moves one level up. If a fragment sits directly
        // in an activity, parent starts as null: the check fails, the next parent is still null,
        // and the code falls back to the activity.
        var fragmentActions: KycActions?
        while (true) {
            if (parent is KycActions) {
                fragmentActions = parent
                break
            }
            parent = parent?.parentFragment
            if (parent == null) {
                // Both casts can fail, which leaves fragmentActions null.
                fragmentActions = activity as? KycActions
                    ?: context as? KycActions
                break
            }
        }


        // The listener captures the KycActions value resolved above; it is not looked up again on
        // each click.
        requireView().findViewById<Button>(R.id.later_button)
            .setOnClickListener(DismissClickListener(fragmentActions))

        requireView().findViewById<com.dranetor.app.ui.components.Button>(R.id.btn_rank2)
            .setOnClickListener {
                launchSafe {
                    val profileResponse = ElipayApi.profile.getProfile()
                    val profile = profileResponse.profile
                    if (profile != null && profile.phone_number_verified) {
                        // If the fragment is detached, context is null and start does nothing.
                        // requireContext in the other branch would throw instead.
                        BookCallActivity.start(context)
                    } else {
                        PhoneVerificationActivity.start(requireContext(), false)
                    }
                    // The host activity is finished in both branches, after the next screen has
                    // been started.
                    activity?.finish()
                }
            }


        // The parent onViewCreated runs only after all views and listeners are set up.
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * When kycActions is null, clicks are ignored.
     */
    private class DismissClickListener(private val kycActions: KycActions?) : View.OnClickListener {
        override fun onClick(v: View) {
            kycActions?.navigateToMain()
        }
    }

    /**
     * No view references are held in fields, so nothing needs to be released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()

    }
}
