/*
 * Shows a payment's amount and lets the user pick a way to pay it from the options their balances
 * can cover. The Payment comes from the "payment" argument. The title is pushed below the status
 * bar when needed. In a coroutine, the amount is shown and balances and currency definitions are
 * loaded. Affordable options are then sorted by currency order and handed to the adapter. A tap
 * reaches the nearest PaymentOptionListener, searched through parent fragments, then the activity,
 * then the context.
 */
package com.dranetor.app.ui.payment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.payment.Payment
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.extendsUnderStatusBar
import com.dranetor.app.util.hide
import com.dranetor.app.util.toFixed
import kotlinx.coroutines.delay

class PaymentOptionPicker: CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_payment_option_picker

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If there are no arguments or no "payment" parcelable, nothing below runs and the list
        // stays without an adapter.
        arguments?.let { bundle ->
            (bundle.getParcelable<Payment>("payment"))?.let { payment ->
                val extendingUnderStatusBar = requireActivity().extendsUnderStatusBar()
                if (extendingUnderStatusBar) {
                    val title = requireView().findViewById<TextView>(R.id.title_text)
                    val params = title.layoutParams as ViewGroup.MarginLayoutParams
                    // Adds the status bar height to the margin the layout already sets, so the
                    // title clears the bar.
                    params.topMargin += requireActivity().getStatusBarHeight()
                    title.layoutParams = params
                }
                val paymentOptionList = requireView().findViewById<RecyclerView>(R.id.currency_list)
                paymentOptionList.layoutManager = LinearLayoutManager(requireContext())

                launchSafe {
                    // With no equivalent value, the raw amount is formatted. Otherwise the
                    // equivalent amount is shown to two decimals with its currency's display name,
                    // so 12.5 shows as "12.50" followed by the name.
                    if (payment.extra?.equivalent_value == null) {
                        val paymentAmount = requireView().findViewById<TextView>(R.id.payment_amount)
                        paymentAmount.text = formatMoney(payment.amount.toDouble())
                    } else {
                        val target = payment.extra!!.equivalent_value!!
                        // first throws if no stored currency has the equivalent value's currency
                        // id.
                        val currency = GlobalStorage.getCurrencies().first { it.id == target.currency_id }

                        val paymentAmount = requireView().findViewById<TextView>(R.id.payment_amount)
                        paymentAmount.text = "${target.amount.toDouble().toFixed(2)} ${currency.display_name}"
                    }

                    val paymentOptionAdapter = PaymentOptionAdapter(this@PaymentOptionPicker)
                    // Holds the user's balances, while currencies2 holds the currency definitions
                    // used for sorting.
                    val currencies = ElipayApi.balance.getBalances()
                    val currencies2 = GlobalStorage.getCurrencies()
                    // Drops options costing more than the balance in the same currency, and
                    // options in a currency the user holds no balance of.
                    val paymentOptions = payment.payment_options!!.filter {
                        val balance = currencies.firstOrNull { candidate -> candidate.currency == it.currency } ?: return@filter false
                        // Equal amounts pass, so an option of 10.00 against a balance of 10.00 is
                        // kept.
                        it.amount.toDouble() <= balance.amount.toDouble()
                    }
                    // Sorting throws if a remaining option's currency is missing from the stored
                    // currency definitions.
                    paymentOptionAdapter.paymentOptions = paymentOptions.sortedWith(CurrencyOrderComparator(currencies2))
                    paymentOptionAdapter.setOnItemSelectedListener { paymentOption ->
                        launchSafe {
                            // The selection is delivered 300 ms after the tap.
                            delay(300)
                            // Nearest parent fragment implementing the listener, else the activity or context
                            var parent = this@PaymentOptionPicker.parentFragment
                            var listener: PaymentOptionListener? = null
                            while (parent != null) {
                                if (parent is PaymentOptionListener) {
                                    listener = parent
                                    break
                                }
                                parent = parent.parentFragment
                            }
                            if (listener == null) {
                                listener = this@PaymentOptionPicker.activity as? PaymentOptionListener
                            }
                            if (listener == null) {
                                listener = this@PaymentOptionPicker.context as? PaymentOptionListener
                            }
                            // If none of the three lookups yields a listener, the selection is
                            // dropped.
                            listener?.onPaymentOptionSelected(paymentOption)
                        }
                    }

                    paymentOptionList.adapter = paymentOptionAdapter
                }
                // The next button is hidden whatever the payment holds, so moving on happens only
                // through the listener.
                val button = requireView().findViewById<Button>(R.id.next_button)
                button.hide()
            }
        }
    }

    /**
     * Adds nothing to the base class's teardown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
