/*
 * Collects the card deposit amount in Euro Token and stores both the entered text and the computed
 * fee on a CardDepositView host. The fee rule comes from the host's depositFee map under the
 * "CARD" key, and without a host or that entry the rest of the setup is skipped. The numpad feeds
 * the CryptoInputDisplay, and its value listener writes each new amount back to the host,
 * recomputes the fee and enables the next button only for amounts of at least 1. A tap on the next
 * button hands control to the host through NextClickListener.
 */
package com.dranetor.app.ui.deposit.card

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.ActiveInput
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.components.CryptoInputDisplay
import com.dranetor.app.ui.exchange.FeeExplanationDialog
import com.dranetor.app.ui.exchange.FeeItem
import com.dranetor.app.util.disable
import com.dranetor.app.util.enable
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight

class CreditCardAmountFragment : CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_amount_input

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Walks up the parent fragments for the card deposit host, falling back to the activity or context
        var hostFragment: Fragment? = parentFragment
        var host: CardDepositView? = null
        while (true) {
            if (hostFragment is CardDepositView) {
                host = hostFragment
                break
            }
            hostFragment = hostFragment?.parentFragment
            // Stops when no ancestor is left, then asks the activity or context instead.
            if (hostFragment == null) {
                host = activity as? CardDepositView ?: context as? CardDepositView
                break
            }
        }
        // Without a host, nothing below runs, so no listeners are attached and the alpha is left
        // unchanged.
        val cardDeposit = host ?: return

        // A missing "CARD" fee entry ends setup in the same way as a missing host.
        val depositFeeResponse = cardDeposit.depositFee["CARD"] ?: return

        val title = requireView().findViewById<TextView>(R.id.title_text)
        val titleParams = title.layoutParams as ViewGroup.MarginLayoutParams
        // Adds the status bar height to the title's existing top margin so that the title sits
        // below the status bar.
        titleParams.topMargin += requireActivity().getStatusBarHeight()
        title.layoutParams = titleParams

        requireView().findViewById<TextView>(R.id.title_text).text =
            getString(R.string.buy_currency, "Euro Token")
        requireView().findViewById<ImageView>(R.id.currency_icon)
            .setImageResource(R.drawable.euro_icon_black)

        requireView().findViewById<Button>(R.id.next_button).setOnClickListener(NextClickListener(cardDeposit))
        // The button starts disabled, and only the value listener below enables it.
        requireView().findViewById<Button>(R.id.next_button).disable()

        val crypto = requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display)
        crypto.setActiveInput(ActiveInput.typeDefault, false)
        requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display).singleInputMode = true
        requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display)
            .feeString =
                if (depositFeeResponse.type == "firstTime") {
                    R.string.zero_fee
                } else {
                    R.string.plus_amount_fee
                }
        requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display).setInfo(
            getString(R.string.amount_is_minimum_amount, "€1"),
            false
        )
        crypto.connectWithNumpad(this, requireView().findViewById(R.id.numpad))

        requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display).onFeeClickListener = {
            val feeItem = FeeItem(
                getString(R.string.payment_card_service),
                formatMoney(cardDeposit.amount),
                getString(R.string.card_fee_info)
            )

            FeeExplanationDialog.newInstance(listOf(feeItem)).show(childFragmentManager, null)
        }

        requireView().findViewById<Button>(R.id.next_button).text = getString(R.string.preview_buy)

        // Restores the amount text kept on the host, then gives the display the Euro Token (id 10), so it reads in EUR.
        launchSafe {
            requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display)
                .setValue(cardDeposit.amountText)
            // first throws if no currency in GlobalStorage has this id.
            crypto.currency = GlobalStorage.getCurrencies().first { it.id == 10 }
        }

        // Shows the fee already stored on the host before the user edits anything.
        requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display)
            .feeAmount = cardDeposit.amount

        crypto.addValueListener {
            cardDeposit.amountText = it
            // The host's amount holds the fee, not the entered value. With "percent" and a rate of
            // 0.02, an input of 50 gives 50 × 0.02 = 1.0. "fixed", "firstTime" and any unknown
            // type use the rate as a flat fee.
            cardDeposit.amount = when (depositFeeResponse.type) {
                "fixed" -> depositFeeResponse.amount
                "percent" -> it.toDouble() * depositFeeResponse.amount
                else -> depositFeeResponse.amount
            }
            requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display)
                .feeAmount = cardDeposit.amount

            // 0 clears the error but keeps the button disabled, 0.5 shows the minimum-amount
            // error, and 1 or more enables the button.
            if (it.toDouble() == 0.0) {
                requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display).setInfoError(false)
                requireView().findViewById<Button>(R.id.next_button)
                    .disable()
            } else if (it.toDouble() < 1) {
                requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display).setInfoError(true)
                requireView().findViewById<Button>(R.id.next_button)
                    .disable()
            } else {
                requireView().findViewById<Button>(R.id.next_button)
                    .enable()
                requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display).setInfoError(false)
            }
        }

        // Runs only after a full setup, because either early return above skips it.
        view.alpha = 1f
    }
}
