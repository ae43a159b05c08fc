/*
 * Shows the user's currency balances in a RecyclerView and reports the one picked to a
 * BalanceListener. That listener is found among the parent fragments, the activity or the context.
 * The view is set up first: title, icon and status-bar spacing. Balances are then fetched from
 * ElipayApi.balance inside launchSafe, filtered, sorted with EuroAmountComparator and handed to
 * BalanceSelectionAdapter. The adapter's selection callback is the only path back to the listener,
 * and the next button is hidden.
 */
package com.dranetor.app.ui.send

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.ui.BalanceListener
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.hide
import com.dranetor.app.util.dp
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.extendsUnderStatusBar

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BalanceSelectionFragment : CoroutineAwareFragment() {

    override val layoutId: Int = R.layout.fragment_currency_selector

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // Walks up the parent fragments looking for a BalanceListener,
        // falling back to the activity or the context.
        var host = parentFragment
        val listener: BalanceListener? = run {
            // If parentFragment is null from the start, the loop runs once, host stays null and
            // the activity/context fallback is used.
            while (host !is BalanceListener) {
                host = host?.parentFragment
                if (host == null) {
                    return@run activity as? BalanceListener ?: context as? BalanceListener
                }
            }
            host as BalanceListener
        }

        requireView().findViewById<TextView>(R.id.title_text).text =
            getString(R.string.currencies)
        // The title's top margin grows by the status bar height, so the title sits below the bar
        // when the activity draws under it.
        if (requireActivity().extendsUnderStatusBar()) {
            val title = requireView().findViewById<TextView>(R.id.title_text)
            title.layoutParams =
                (title.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    val statusBarHeight = requireActivity().getStatusBarHeight()
                    topMargin += statusBarHeight
                }
        }
        requireView().findViewById<ImageView>(R.id.title_icon).setImageResource(R.drawable.coin_icon)
        // Sets the icon's top margin to a fixed 17dp, replacing whatever value the layout had.
        requireView().findViewById<ImageView>(R.id.title_icon).layoutParams =
            (requireView().findViewById<ImageView>(R.id.title_icon).layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = 17.dp
            }
        val currencyList = requireView().findViewById<RecyclerView>(R.id.currency_list)
        currencyList.layoutManager = LinearLayoutManager(requireContext())
        // With no arguments this is null, so the positive-amount filter applies; if arguments
        // exist without the key, getInt yields 0 and zero balances are kept.
        val type = arguments?.getInt("type")

        launchSafe {
            val adapter = BalanceSelectionAdapter(this@BalanceSelectionFragment)
            val balances = ElipayApi.balance.getBalances().filter {
                if (type != 0) {
                    it.amount.toDouble() > 0
                } else true
            }.filter {
                (it.getCurrency()?.active ?: return@filter false)
            }.toMutableList()

            adapter.setBalances(balances.sortedWith(EuroAmountComparator()))
            adapter.setSelectionListener {
                launch {
                    // The listener gets the selected balance 300 ms after the tap; with no
                    // listener found, nothing is notified.
                    delay(300)
                    listener?.onBalanceChanged(it)
                }
            }
            currencyList.adapter = adapter
        }

        requireView().findViewById<Button>(R.id.next_button).hide()
    }

}
