/*
 * Shows the screen for a failed crypto exchange, built from the fragment arguments ("error",
 * "title", "message", "icon") and from amounts held by an enclosing SellFlowView or ExchangeView.
 * onViewCreated sets the title synchronously, then inside launchSafe fills in the amounts and
 * picks the message and buttons by error code, or from the plain arguments when no error was
 * passed. Close buttons start MainActivity, and retry buttons run one RefreshAndDismissAction
 * built from the same parent views.
 */
package com.dranetor.app.ui.exchange

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.dranetor.app.R
import com.dranetor.app.R.id.crypto_amount
import com.dranetor.app.R.id.error_icon
import com.dranetor.app.R.id.error_message
import com.dranetor.app.R.id.euro_amount
import com.dranetor.app.R.id.main_button
import com.dranetor.app.R.id.secondary_button
import com.dranetor.app.R.id.title_text
import com.dranetor.app.api.error.ErrorResponse
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hide
import timber.log.Timber

class BuyCryptoErrorFragment: CoroutineAwareFragment() {

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Nullable: a missing "error" argument sends control to the else branch below, which reads
        // "message" and "icon" instead.
        val error = requireArguments().getParcelable("error") as ErrorResponse?
        val titleText = requireView().findViewById<TextView>(title_text)
        // Pushes the title below the status bar; the params are assigned back so the view lays out
        // again with the new margin.
        val params = titleText.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin += requireActivity().getStatusBarHeight()
        titleText.layoutParams = params

        requireView().findViewById<TextView>(title_text).text = arguments?.getString("title") ?: getString(R.string.buy_unsuccessful)

        // The balance currency is loaded by a suspending call, so the rest runs in a coroutine
        launchSafe {
            // Either parent may be null; each value below is taken from sellFlow first, then
            // exchange, then a default.
            val sellFlow =
                this.findParent<SellFlowView>()

            val exchange =
                this.findParent<ExchangeView>()


            // One action shared by both retry buttons, so retrying resets whichever parent views
            // were found.
            val refreshAction = RefreshAndDismissAction(sellFlow, exchange)

            // With neither parent found, both amounts fall back to 0.0.
            val amount = sellFlow?.fiatAmount?.toDouble() ?: exchange?.toCurrency?.toDouble() ?: 0.0
            // Null when neither view is found, and it is passed to formatCurrency as is.
            val currency = sellFlow?.currency ?: exchange?.balance?.getCurrency()
            val euroAmount = sellFlow?.amount2?.toDouble() ?: exchange?.fromCurrency?.toDouble() ?: 0.0
            requireView().findViewById<TextView>(crypto_amount).text = formatCurrency(amount, currency)
            requireView().findViewById<TextView>(euro_amount).text = formatMoney(euroAmount)

            // Logs "null" when no error was passed.
            Timber.d(error.toString())

            if (error != null) {
                // The server's message is shown first; the daily tier limit case replaces it with
                // a fixed string.
                requireView().findViewById<AppCompatTextView>(error_message).text = error.message
                when (error.code) {
                    "captureProcessingTimeOut" -> {
                        // Try again or close
                        requireView().findViewById<AppCompatTextView>(error_message).textSize = 20F
                        // A timeout hides both amounts, enlarges and recolours the message, and
                        // offers Close next to Try again.
                        requireView().findViewById<TextView>(crypto_amount).hide()
                        requireView().findViewById<TextView>(euro_amount).hide()
                        requireView().findViewById<AppCompatTextView>(error_message).setTextColor(Color.parseColor("#4e7a7f"))
                        requireView().findViewById<Button>(secondary_button).apply {
                            text = getString(R.string.close)
                            setOnClickListener {
                                // Close starts MainActivity; every Close button on this screen
                                // uses this same handler.
                                MainActivity.start(requireContext())
                            }
                            visibility = View.VISIBLE
                        }
                        requireView().findViewById<Button>(main_button).apply {
                            text = getString(R.string.try_again)
                            // Try again only resets the parent views through the shared action; it
                            // does not resend the request.
                            setOnClickListener(RetryClickListener(refreshAction))
                            visibility = View.VISIBLE
                        }
                    }
                    "tierLimitExceededDaily" -> {
                        // For this code only Close is offered, with no retry.
                        requireView().findViewById<AppCompatTextView>(error_message).text = getString(R.string.monthly_exchange_error)
                        requireView().findViewById<Button>(main_button).apply {
                            text = getString(R.string.close)
                            setOnClickListener {
                                MainActivity.start(requireContext())
                            }
                            visibility = View.VISIBLE
                        }
                    }
                    else -> {
                        // Any other error code gets only a Close button.
                        requireView().findViewById<Button>(main_button).apply {
                            text = getString(R.string.close)
                            setOnClickListener {
                                MainActivity.start(requireContext())
                            }
                            visibility = View.VISIBLE
                        }
                    }
                }
            } else {
                    // Without an error object, the message comes from the "message" argument or a
                    // generic fallback.
                    requireView().findViewById<AppCompatTextView>(error_message).text = arguments?.getString("message") ?: getString(R.string.generic_deposit_error)
                    // Bundle.getInt yields 0 for a missing key, and the elvis covers null
                    // arguments; 0 keeps the layout's own icon.
                    val icon = arguments?.getInt("icon") ?: 0
                    if (icon != 0) {
                        requireView().findViewById<ImageView>(error_icon).setImageResource(icon)
                    }
                    requireView().findViewById<Button>(secondary_button).apply {
                        text = getString(R.string.close)
                        setOnClickListener {
                            MainActivity.start(requireContext())
                        }
                        visibility = View.VISIBLE
                    }
                    requireView().findViewById<Button>(main_button).apply {
                        text = getString(R.string.try_again)
                        // SecondaryRetryClickListener, like RetryClickListener, just invokes the
                        // refresh action.
                        setOnClickListener(SecondaryRetryClickListener(refreshAction))
                        visibility = View.VISIBLE
                    }
            }
        }
    }

    /**
     * Every view ID looked up above must exist in this layout, since the findViewById results are
     * used without null checks.
     */
    override val layoutId: Int? = R.layout.fragment_send_error

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
