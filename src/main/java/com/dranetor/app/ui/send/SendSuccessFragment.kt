/*
 * Shows the final screen of a send or withdrawal flow in the shared exchange-success layout. When
 * the view is created, it finds the SendCallbacks host by walking up the fragment chain. It then
 * fills the title, amount and currency from that host's state. The finish button returns to
 * MainActivity.
 */
package com.dranetor.app.ui.send

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.getStatusBarHeight

class SendSuccessFragment : CoroutineAwareFragment() {

    override val layoutId = R.layout.fragment_exchange_success

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Walks up the parent fragments, falling back to the activity or the context
        val sendCallbacks: SendCallbacks? = run {
            var parent = parentFragment
            // A direct parent implementing SendCallbacks is used as is. Otherwise the walk climbs
            // until no ancestor is left and falls back to the activity, then the
            // context. A null result leaves the shared layout's texts unchanged.
            while (parent !is SendCallbacks) {
                parent = parent?.parentFragment
                if (parent == null) {
                    return@run activity as? SendCallbacks ?: context as? SendCallbacks
                }
            }
            parent
        }

        sendCallbacks?.let { callbacks ->
            val currency = callbacks.currency;
            val amountTo = callbacks.recipient

            // A null isWithdrawal counts as a send, so it gets the send title.
            if (callbacks.isWithdrawal == true) {
                requireView().findViewById<TextView>(R.id.title_text).text = getString(R.string.withdraw_successful)
            } else {
                requireView().findViewById<TextView>(R.id.title_text).text = getString(R.string.send_successful)
            }

            val topSpacing =
                requireView().findViewById<TextView>(R.id.title_text).layoutParams as ViewGroup.MarginLayoutParams

            // Adds the status bar height to the title's inflated top margin so the title starts
            // below the status bar.
            topSpacing.topMargin += requireActivity().getStatusBarHeight()

            requireView().findViewById<TextView>(R.id.title_text).layoutParams = topSpacing

            // An amount that parses as a number is formatted with the currency, e.g. "12.5" goes
            // through formatCurrency, while text that does not parse, such as "abc", is shown
            // unchanged.
            requireView().findViewById<TextView>(R.id.crypto_amount).text =
                amountTo.toDoubleOrNull()?.let { formatCurrency(it, currency).toString() } ?: amountTo
            requireView().findViewById<TextView>(R.id.currency_name).text = currency?.name

            requireView().findViewById<TextView>(R.id.info_text).text = getString(R.string.from_your_wallet)

            requireView().findViewById<ImageView>(R.id.success_icon).setImageResource(R.drawable.payment_success)
            requireView().findViewById<Button>(R.id.finish_button).text = getString(R.string.done)
            // Finishing starts MainActivity and closes the host activity, which ends the whole
            // flow rather than popping back inside it.
            requireView().findViewById<Button>(R.id.finish_button).setOnClickListener {
                MainActivity.start(context)
                activity?.finish()
            }
        }
    }
}
