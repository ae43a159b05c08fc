/*
 * Shows the result of a completed payment from the Payment, PaymentOption and PaymentLoyaltyStatus
 * passed in the arguments. In a coroutine started by launchSafe, it looks up the option's
 * currency. It then shows the charged amount, using the payout equivalent when the payment has
 * one, and the crypto amount. For online payments it slides in a success snack. The finish button
 * opens a reward dialog as a child fragment while loyalty reward remains, and otherwise finishes
 * the activity.
 */
package com.dranetor.app.ui.payment

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.loyalty.PaymentLoyaltyStatus
import com.dranetor.app.api.payment.Payment
import com.dranetor.app.api.payment.PaymentOption
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.util.animateFloat
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.toFixed
import com.dranetor.app.util.enable
import com.dranetor.app.util.hide
import kotlinx.android.synthetic.main.fragment_payment_success.*
import kotlinx.coroutines.delay

class PaymentSuccessFragment : CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_payment_success

    /**
     * Set once the online snack has been shown; onResume uses it to show the snack again after
     * onPause hides it.
     */
    private var snackShown = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Payment, option and loyalty status are required, and a missing one throws here via !!; a
        // missing isOnline reads as false.
        val payment = arguments?.getParcelable<Payment>("payment")!!
        val option = arguments?.getParcelable<PaymentOption>("paymentOption")!!
        val loyaltyStatus = arguments?.getParcelable<PaymentLoyaltyStatus>("loyaltyStatus")!!
        val isOnline = arguments?.getBoolean("isOnline") == true

        launchSafe {
            val currencies = GlobalStorage.getCurrencies()
            // If the option's currency is not in the list, the coroutine ends here, so the finish
            // button never gets its click listener.
            val currency = currencies.firstOrNull { it.id == option.currency } ?: return@launchSafe

            val payoutValue = payment.extra?.equivalent_value

            if (payoutValue == null) {
                fiat_amount.text = formatMoney(payment.amount.toDouble(), "-")
            } else {
                // Unlike the lookup above, first throws if no currency matches the payout currency
                // id.
                val payoutCurrency =
                    GlobalStorage.getCurrencies().first { it.id == payoutValue.currency_id }
                fiat_amount.text = "-" + payoutValue.amount.toDouble().toFixed(
                    2,
                ) + " " + payoutCurrency.display_name
            }

            if (currency.id == 10) {
                currency_icon.hide()
                crypto_amount.hide()
            } else {
                currency_icon.setImageResource(currency.icon)
                if (currency.display_name != "ELI") {
                    currency_icon.imageTintList = ColorStateList.valueOf(currency.color)
                }
                crypto_amount.text =
                    formatCurrency(option.amount.toDouble(), currency).toString()
            }

            if (isOnline) {
                finish_button.visibility = View.GONE
                // After 500 ms the snack is made visible and animated on translationY from its own
                // height to 0 over 2000 ms, sliding up into place.
                delay(500)
                online_success_snack.visibility = View.VISIBLE
                snackShown = true
                online_success_snack.animateFloat(
                    "translationY", 2000L,
                    online_success_snack.height.toFloat(), 0f
                )
            }

            // While remainingAmount is non-zero, currency ids other than 10 and 77 get
            // ClaimMoreDialog with the claimed amount and reward config, and ids 10 or 77 get
            // ClaimRewardDialog with the remaining amount only. The dialogs are shown on
            // childFragmentManager, so their parentFragment is this fragment. This fragment does
            // not implement PaymentDialogListener, so the dialogs' listener search continues above
            // it.
            finish_button.setOnClickListener {
                if (loyaltyStatus.remainingAmount != 0.0) {
                    if (currency.id != 10 &&
                        currency.id != 77) {
                        ClaimMoreDialog.newInstance(
                            loyaltyStatus.remainingAmount, loyaltyStatus.claimedAmount,
                            loyaltyStatus.reward_config
                        ).show(childFragmentManager, null)
                    } else {
                        ClaimRewardDialog.newInstance(
                            loyaltyStatus.remainingAmount,
                        ).show(childFragmentManager, null)
                    }
                } else {
                    activity?.finish()
                }
            }

        }
    }

    override fun onResume() {
        super.onResume()
        if (snackShown) {
            online_success_snack.visibility = View.VISIBLE
        }
    }

    /**
     * Pausing calls enable() on the finish button and hides the snack; onResume shows the snack
     * again only if snackShown is set.
     */
    override fun onPause() {
        super.onPause()
        finish_button.enable()
        online_success_snack.visibility = View.INVISIBLE

    }

}
