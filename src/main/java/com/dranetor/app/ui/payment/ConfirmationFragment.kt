/*
 * Shows the payment confirmation screen for a Payment and the PaymentOption chosen for it, both
 * read from the fragment arguments. The title is pushed below the status bar at once, while
 * currency details, amounts and store info are filled inside a launchSafe coroutine after the
 * currency list is fetched from GlobalStorage. The confirm button hands closing to the nearest
 * CloseListener and then disables itself, and the close button goes through the activity's back
 * handling.
 */
package com.dranetor.app.ui.payment

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.payment.Payment
import com.dranetor.app.api.payment.PaymentOption
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.disable
import com.dranetor.app.util.toFixed
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hide

class ConfirmationFragment : CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_payment_confirmation

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both arguments are required: if either is missing, the !! throws a NullPointerException
        // before any view is set up.
        val payment = arguments?.getParcelable<Payment>("payment")!!
        val chosen = arguments?.getParcelable<PaymentOption>("paymentOption")!!

        val title = view.findViewById<TextView>(R.id.title_text)
        val titleParams = title.layoutParams as ViewGroup.MarginLayoutParams
        // Adds the status bar height to the margin the layout already sets, so the title sits
        // below the status bar.
        titleParams.topMargin += requireActivity().getStatusBarHeight()
        title.layoutParams = titleParams

        launchSafe {
            val currencies = GlobalStorage.getCurrencies()
            // If the chosen currency is not in the list, the coroutine stops here and every field
            // below keeps its layout default.
            val currency = currencies.find { it.id == chosen.currency } ?: return@launchSafe

            // EUR hides the crypto amount and icon. Other currencies show an icon, and it is
            // tinted with the currency colour unless the currency is ELI or GoCG.
            if (currency.display_name == "EUR") {
                requireView().findViewById<View>(R.id.crypto_amount).hide()
                requireView().findViewById<View>(R.id.currency_icon).hide()
            } else {
                when (currency.display_name) {
                    "GoCG" -> {
                        requireView().findViewById<ImageView>(R.id.currency_icon).setImageResource(R.drawable.ic_goc_gift)
                    }
                    else -> {
                        requireView().findViewById<ImageView>(R.id.currency_icon).setImageResource(currency.icon)
                        if (currency.display_name != "ELI")
                            requireView().findViewById<ImageView>(R.id.currency_icon).imageTintList = ColorStateList.valueOf(currency.color)
                    }
                }
                requireView().findViewById<TextView>(R.id.crypto_amount).text = formatCurrency(chosen.amount.toDouble(), currency).toString()
            }

            // Without an equivalent value, the payment's own amount is formatted. Otherwise the
            // equivalent amount is shown with two decimals and that currency's name.
            if (payment.extra?.equivalent_value == null) {
                requireView().findViewById<TextView>(R.id.fiat_amount).text = formatMoney(payment.amount.toDouble(), "-")
            } else {
                val equivalent_value = payment.extra.equivalent_value
                // Unlike the find above, first throws if no currency matches the id.
                val equivalent_currency = GlobalStorage.getCurrencies().first { it.id == equivalent_value.currency_id }
                requireView().findViewById<TextView>(R.id.fiat_amount).text = "-" + equivalent_value.amount.toDouble().toFixed(2) + " " + equivalent_currency.display_name
            }

            val source = payment.user?.source?.firstOrNull()
            requireView().findViewById<TextView>(R.id.store_name).text = source?.full_name
            // Source type 2 gets the online store icon. Any other type, or no source at all, gets
            // the offline one.
            when (source?.source_type) {
                2 -> requireView().findViewById<ImageView>(R.id.store_icon).setImageResource(R.drawable.online_store)
                else -> requireView().findViewById<ImageView>(R.id.store_icon).setImageResource(R.drawable.offline_store)
            }
        }

        view.findViewById<Button>(R.id.confirm_button).setOnClickListener {
            // Nearest parent fragment that handles closing, else the activity or the context
            val listener = generateSequence(parentFragment) {
                it.parentFragment
            }.firstOrNull { it is CloseListener } as? CloseListener ?: (activity as? CloseListener) ?: (context as? CloseListener)

            listener?.onClose()
            // The button is disabled only after the listener has been told, even when no listener
            // was found.
            view.findViewById<Button>(R.id.confirm_button).disable()
        }

        view.findViewById<android.widget.Button>(R.id.close_button).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
