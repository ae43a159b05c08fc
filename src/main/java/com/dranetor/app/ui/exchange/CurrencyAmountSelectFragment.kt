/*
 * Shows the amount slider and a list of active crypto currencies so the user can pick what to
 * sell, then converts the chosen amount and moves the flow on. Setup runs in one coroutine that
 * first looks for a SellFlowView among the parent fragments, then the activity, then the context,
 * and stops if none is found. That SellFlowView holds the shared state: currency, amount2,
 * fiatAmount and maxAmount, which is read back as the slider index. Tapping a currency updates
 * that state and enables the preview button. The button converts the amount and either opens card
 * entry or checks the balance of currency id 10 first.
 */
package com.dranetor.app.ui.exchange

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.getStatusBarHeight
import kotlinx.android.synthetic.main.fragment_currency_amount_select.*

class CurrencyAmountSelectFragment : CoroutineAwareFragment() {

    // Result of the most recent balance check on the non-card path.
    private var sufficientBalance: Boolean = false

    override val layoutId: Int?
        get() = R.layout.fragment_currency_amount_select

    // Created with the fragment instance rather than the view, so the same adapter is reused if
    // the view is rebuilt.
    val currencyAdapter = CurrencyListAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        launchSafe {
            // Walk up the parent fragments; fall back to the activity or the context
            val parentFragment: SellFlowView = run<SellFlowView?> {
                var parent: Fragment? = this@CurrencyAmountSelectFragment.parentFragment
                while (parent !is SellFlowView) {
                    parent = parent?.parentFragment
                    // Gives up on the walk once a non-matching ancestor has no parent of its own,
                    // including when the step reached null.
                    if (parent !is SellFlowView && parent?.parentFragment == null) {
                        return@run activity as? SellFlowView ?: context as? SellFlowView
                    }
                }
                parent
            } ?: return@launchSafe

            instant_buy_slider.apply {
                amounts = parentFragment.instantAmounts
                // maxAmount holds a slider index (the preview handler stores selectedAmount into
                // it), so the previous choice is restored when the view is recreated.
                selectAmount(parentFragment.maxAmount)

                updateLayoutParams {
                    // Adds the status bar height to the slider's own height, so it extends under
                    // the status bar.
                    height += activity?.getStatusBarHeight() ?: 0
                }
            }

            currency_list.apply {
                layoutManager = LinearLayoutManager(this@CurrencyAmountSelectFragment.context)
                adapter = currencyAdapter
                addItemDecoration(
                    DividerItemDecoration(
                        this@CurrencyAmountSelectFragment.context,
                        DividerItemDecoration.VERTICAL
                    )
                )
            }
            // Keeps only entries that are both crypto and active, minus three display names that
            // are excluded by name.
            GlobalStorage.getCurrencies().filter {
                it.crypto && it.display_name != "EUR" && it.display_name != "ELI" && it.display_name != "GoCG" && it.active
            }.apply {
                currencyAdapter.currencies = this
            }

            // Becomes -1 when the flow has no currency yet or its id is not in the filtered list.
            currencyAdapter.selectedPosition = currencyAdapter.currencies.indexOfFirst { id ->
                id.id == parentFragment.currency?.id
            }

            currencyAdapter.itemClickListener = { currency ->
                parentFragment.currency = currency
                preview_button.apply {
                    backgroundTintList = ColorStateList.valueOf(
                        requireContext().getColorCompat(R.color.greenyBlue)
                    )
                    isClickable = true
                }
            }
            // Does nothing until a currency is set, either preselected or chosen by tapping a row.
            preview_button.setOnClickListener {
                val currency = parentFragment.currency
                if (currency != null) {
                    launchSafe {
                        // If selectedAmount is 2, amount2 becomes amounts[2].amount as a string,
                        // and maxAmount is then set to 2.
                        parentFragment.amount2 = instant_buy_slider.amounts[instant_buy_slider.selectedAmount].amount.toString()
                        val conversion = ElipayApi.exchange.convert(
                            10,
                            currency.id,
                            parentFragment.amount2
                        )
                        parentFragment.fiatAmount = conversion.received_amount
                        parentFragment.maxAmount = instant_buy_slider.selectedAmount

                        // With card use allowed the balance is not checked at all.
                        if (AppPrefs.canUseCreditCard) {
                            parentFragment.showCardEntry()
                        } else {
                            // first throws if no balance entry has currency 10.
                            ElipayApi.balance.getBalances()
                                .first { it.currency == 10 }
                                .let {
                                    sufficientBalance =
                                        it.euro_amount >= parentFragment.amount2.toDouble()
                                    if (!sufficientBalance) {
                                        UnlockSepaDialog().show(
                                            parentFragmentManager,
                                            null
                                        )
                                    } else {
                                        parentFragment.showCardEntry()
                                    }
                                }
                        }
                    }
                }
            }

            // Must follow setOnClickListener, because setting a click listener makes a view
            // clickable again.
            preview_button.isClickable = currencyAdapter.selectedPosition != -1
        }
    }
}
