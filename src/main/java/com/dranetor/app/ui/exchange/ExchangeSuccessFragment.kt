/*
 * Shows the result of a completed exchange from the "currency" and "amount" arguments, and offers
 * a finish button that leaves the flow. The button looks for a SellFlowView among the parent
 * fragments, then the activity, then the context. If that view reports enabled, it sends a local
 * "showCardSavedDialog" broadcast, finishes the activity and opens MainActivity; otherwise it
 * opens MainActivity on the transactions destination.
 */
package com.dranetor.app.ui.exchange

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dranetor.app.R
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.main.wallet.CardInfoActivity
import com.dranetor.app.ui.main.wallet.WalletListener
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight
import kotlinx.android.synthetic.main.fragment_exchange_success.*

class ExchangeSuccessFragment : CoroutineAwareFragment(), WalletListener {

    override val layoutId: Int?
        get() = R.layout.fragment_exchange_success

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Missing arguments return early, so the finish button gets no listener.
        val currency = arguments?.getParcelable<Currency>("currency") ?: return
        val amount = arguments?.getString("amount") ?: return
        val amt = amount.toDouble()
        // Currency id 10 uses formatMoney; every other currency goes through formatCurrency with
        // its own data.
        if (currency.id == 10)
            crypto_amount.text = formatMoney(amt)
        else
            crypto_amount.text = formatCurrency(amt, currency).toString()
        currency_name.text = currency.name

        title_text.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin += requireActivity().getStatusBarHeight()
        }

        finish_button.setOnClickListener {
            // Walk up the parent fragments; fall back to the activity or the context
            val parentFragment: SellFlowView? = run<SellFlowView?> {
                var parent: Fragment? = this@ExchangeSuccessFragment.parentFragment
                while (parent !is SellFlowView) {
                    // Checks for null before stepping, so a missing ancestor falls back to the
                    // activity or context, and may give null.
                    if (parent == null) {
                        return@run activity as? SellFlowView ?: context as? SellFlowView
                    }
                    parent = parent.parentFragment
                }
                parent
            }

            // A null view or enabled == false both take the transactions route.
            if (parentFragment?.enabled == true) {
                launchSafe {
                    LocalBroadcastManager.getInstance(requireContext())
                        .sendBroadcast(Intent("showCardSavedDialog"))
                    activity?.finish()
                    MainActivity.start(context)
                }
            } else {
                MainActivity.start(requireContext(), R.id.nav_transactions)
            }
        }
    }


    // Opens the card info screen and closes the current activity.
    override fun onViewCard() {
        CardInfoActivity.start(context)
        activity?.finish()
    }

    // Closing a card needs no action here.
    override fun onCloseCard() {}
}
