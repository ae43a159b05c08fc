/*
 * Shows a failed-payment screen built from fragment arguments: title, message and icon are set at
 * once, then a coroutine reads currencies and KYC status to fill the amount rows and pick the
 * buttons. onResume and that coroutine both write the main button; onResume runs on every resume,
 * while the coroutine runs once per view. The snackShown field is the only state they share: once
 * the coroutine shows the success snack, later resumes leave it visible. The buttons follow the
 * retry, kycUnlock and isOnline flags; when none is set, they only close the activity.
 */
package com.dranetor.app.ui.payment

import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.payment.Payment
import com.dranetor.app.api.payment.PaymentOption
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.dp
import com.dranetor.app.util.sp
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.toFixed
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.forId
import com.dranetor.app.util.animateFloat
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.launchAction
import com.dranetor.app.util.enable
import com.dranetor.app.util.show
import kotlinx.coroutines.delay

class PaymentFailedFragment : CoroutineAwareFragment() {
    /**
     * Layout resource handed to CoroutineAwareFragment for this screen.
     */
    override val layoutId = R.layout.fragment_send_error

    /**
     * Set to true only when the online success snack is made visible, and never reset, so any
     * later onResume in this instance skips hiding it.
     */
    private var snackShown = false

    override fun onResume() {
        super.onResume()

        // Every resume hides the snack until it has been shown, and resets the main button to
        // close the activity. The coroutine started in onViewCreated sets the final buttons once
        // its data loads. INVISIBLE rather than GONE keeps the snack laid out, so its height is
        // known when it slides in.
        if (!snackShown) requireView().findViewById<LinearLayout>(R.id.online_success_snack).visibility = View.INVISIBLE

        // The coroutine does not run again on later resumes, so after a second resume the main
        // button shows Close even if the coroutine had set Try again or Unlock.
        requireView().findViewById<Button>(R.id.main_button).enable()
        requireView().findViewById<Button>(R.id.main_button).text = getString(R.string.close)
        requireView().findViewById<Button>(R.id.main_button).setOnClickListener { activity?.finish() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The payment may be missing (connection failure before it was loaded); it is only read
        // together with a payment option.
        val payment = arguments?.getParcelable<Payment>("payment")
        val paymentOption = arguments?.getParcelable<PaymentOption?>("paymentOption")
        // Bundle.getInt and getBoolean return 0 or false for an absent key, not null, so the icon
        // default is passed to getInt.
        val icon = arguments?.getInt("icon", R.drawable.rocket_crash_red) ?: R.drawable.rocket_crash_red
        val title = arguments?.getString("title") ?: getString(R.string.whoops_minor_issue)
        val message = arguments?.getString("message") ?: getString(R.string.check_connection)
        // All three flags default to false, which routes the button logic below to the plain Close
        // branch.
        val retry = arguments?.getBoolean("retry") ?: false
        val kycUnlock = arguments?.getBoolean("kycUnlock") ?: false
        val isOnline = arguments?.getBoolean("isOnline") ?: false

        requireView().findViewById<TextView>(R.id.title_text).apply {
            text = title
            (layoutParams as ViewGroup.MarginLayoutParams).apply {
                // The status bar height is added to the margin from the layout, and assigning
                // layoutParams back makes the view lay itself out again with the new margin.
                topMargin += requireActivity().getStatusBarHeight()
            }.also { layoutParams = it }
        }

        requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.error_message).text = message
        requireView().findViewById<ImageView>(R.id.error_icon).setImageResource(icon)

        // The block can suspend (see delay below), so every view change inside it happens after
        // the GlobalStorage reads return.
        launchSafe {
            val currencies = GlobalStorage.getCurrencies()
            val kycStatus = GlobalStorage.getKycStatus()
            // Without a payment option no amounts are filled in: the amount views keep their
            // layout text, and the message is enlarged to 20sp with a 25sp line height and
            // recoloured.
            if (paymentOption == null) {
                requireView().findViewById<TextView>(R.id.crypto_amount).show()
                requireView().findViewById<TextView>(R.id.euro_amount).show()

                requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.error_message).apply {
                    textSize = 20F
                    setTextColor(Color.parseColor("#4e7a7f"))
                    TextViewCompat.setLineHeight(
                        this,
                        25.sp.toInt()
                    )
                }
            } else {
                // first throws if no currency has the option's id, and payment is asserted
                // non-null just below, so a caller that passes a paymentOption must also pass a
                // payment with a known currency.
                val currency = currencies.first { it.id == paymentOption.currency }
                // Without an equivalent value, the raw payment amount goes through formatMoney.
                // Otherwise the equivalent amount is shown with two decimals, followed by its
                // currency's display name. If forId finds no currency, the string template prints
                // null in place of the name.
                if (payment!!.extra?.equivalent_value == null) {
                    requireView().findViewById<TextView>(R.id.crypto_amount).text =
                        formatMoney(payment.amount.toDouble())
                } else {
                    val currencies = GlobalStorage.getCurrencies()
                    val cryptoCurrency =
                        currencies.forId(payment.extra!!.equivalent_value!!.currency_id)
                    requireView().findViewById<TextView>(R.id.crypto_amount).text =
                        "${payment.extra!!.equivalent_value!!.amount.toDouble()
                            .toFixed(2)} ${cryptoCurrency?.display_name}"
                }
                // EUR amounts are shown as plain text. Any other currency gets its icon as a left
                // drawable, tinted with the currency colour unless it is ELI.
                if (currency.display_name == "EUR") {
                    requireView().findViewById<TextView>(R.id.euro_amount)
                        .show()
                    requireView().findViewById<TextView>(R.id.euro_amount).text =
                        formatCurrency(paymentOption.amount.toDouble(), currency).toString()
                } else {
                    val drawable = (ResourcesCompat.getDrawable(resources, currency.icon, null) ?: throw Exception(""))
                        .apply {
                            // setCompoundDrawables uses the drawable's current bounds as they are,
                            // so they must be set first to give a 16dp square icon.
                            bounds = Rect(0, 0, 16.dp, 16.dp)
                            if (currency.display_name != "ELI") setTint(currency.color)
                        }
                    requireView().findViewById<TextView>(R.id.euro_amount).apply {
                        compoundDrawablePadding = 4.dp
                    }.setCompoundDrawables(drawable, null, null, null)
                    requireView().findViewById<TextView>(R.id.euro_amount).text =
                        formatCurrency(paymentOption.amount.toDouble(), currency).toString()
                }
            }
            // Branches are tried in order. For example, retry=true with isOnline=true fails the
            // first test and, with kycUnlock=false, ends in the snack branch. kycUnlock=true
            // reaches the KYC branch whether or not the payment is online.
            if (retry && !isOnline) {
                requireView().findViewById<Button>(R.id.main_button)
                    .enable()
                requireView().findViewById<Button>(R.id.main_button).text =
                    getString(R.string.try_again)
                requireView().findViewById<Button>(R.id.main_button).setOnClickListener {
                    // Walk up the parent fragments, falling back to the activity or context
                    var parent: Fragment? = parentFragment
                    var listener: Refreshable? = null
                    // Checks ancestors starting at parentFragment. Once there is no further
                    // ancestor, the search stops and the activity, then the context, is
                    // tried instead. If nothing implements Refreshable, refresh is not called.
                    while (true) {
                        if (parent is Refreshable) {
                            listener = parent
                            break
                        }
                        parent = parent?.parentFragment
                        if (parent != null) continue
                        // as? yields null instead of throwing when the activity or context does
                        // not implement Refreshable.
                        listener = activity as? Refreshable ?: context as? Refreshable
                        break
                    }
                    listener?.refresh()
                }

                // In this branch the secondary button's text is not set, so it keeps the text it
                // already had.
                requireView().findViewById<Button>(R.id.secondary_button)
                    .enable()
                requireView().findViewById<Button>(R.id.secondary_button)
                    .setOnClickListener { activity?.finish() }
            } else if (kycUnlock) {
                requireView().findViewById<Button>(R.id.main_button)
                    .enable()
                requireView().findViewById<Button>(R.id.main_button).text =
                    getString(R.string.unlock_more_credit)
                requireView().findViewById<Button>(R.id.main_button).setOnClickListener {
                    // kycStatus is the value read when the coroutine started, not at tap time. If
                    // launchAction returns null, the tap does nothing.
                    kycStatus.launchAction()?.invoke(requireContext())
                }

                requireView().findViewById<Button>(R.id.secondary_button)
                    .enable()
                requireView().findViewById<Button>(R.id.secondary_button).text =
                    getString(R.string.close)
                requireView().findViewById<Button>(R.id.secondary_button)
                    .setOnClickListener { activity?.finish() }
            } else if (!isOnline) {
                requireView().findViewById<Button>(R.id.main_button)
                    .enable()
                requireView().findViewById<Button>(R.id.main_button).text =
                    getString(R.string.close)
                requireView().findViewById<Button>(R.id.main_button)
                    .setOnClickListener { activity?.finish() }
            } else {
                // Online result: both buttons are removed from the layout, so only the snack
                // remains as feedback.
                requireView().findViewById<Button>(R.id.main_button).visibility = View.GONE
                requireView().findViewById<Button>(R.id.secondary_button).visibility =
                    View.GONE

                delay(500)

                requireView().findViewById<LinearLayout>(R.id.online_success_snack)
                    .apply {
                        visibility = View.VISIBLE
                        // The flag is set before the animation starts, so a resume during the
                        // slide does not hide the snack.
                        snackShown = true
                    }.let {
                        // translationY runs from the snack's measured height down to 0. For
                        // example, a 120px-tall snack starts 120px below its resting place and
                        // rises into it.
                        it.animateFloat(
                            "translationY",
                            2000,
                            it.height.toFloat(),
                            0F
                        )
                    }
            }
        }
    }
}
