/*
 * Collects and checks the destination wallet address for a send or withdrawal. Once the view is
 * posted, it locates the SendCallbacks host and shows the chosen currency. It also splits an
 * amount suffix off the address and wires the buttons plus a layout listener that hides the how-to
 * link while the keyboard is open. Every address edit writes into the host and restarts validate,
 * which asks the wallet API about the address, records whether it is external and updates the
 * error display and the next button. Tapping next copies that external flag into the host's
 * withdrawal flag, which later screens read.
 */
package com.dranetor.app.ui.send

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.wallet.WalletInfo
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.toggleButton
import com.dranetor.app.util.hide
import com.dranetor.app.util.show
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import timber.log.Timber
import kotlin.math.abs

class WalletCurrencyFragment : CoroutineAwareFragment() {

    override val layoutId = R.layout.fragment_wallet_currency
    /**
     * Written by validate from the API's address type and read when next is tapped, so it reflects
     * the last validation whose API call succeeded.
     */
    private var external = false
    /**
     * The validation for the current address text; each edit cancels it and starts a new one, so
     * an older check stops at its next suspension point instead of overwriting a newer one.
     */
    private var validateJob: Job? = null
    /**
     * Kept so onDestroyView can unregister the keyboard listener; without that, the listener would
     * outlive the view.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun onDestroyView() {
        layoutListener?.let { activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        layoutListener = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs the setup on the view's message queue, so it happens after onViewCreated has
        // returned.
        view.post {
            // Walks up the parent fragments, falling back to the activity or the context
            val sendCallbacks: SendCallbacks? = run {
                var parent = parentFragment
                while (parent !is SendCallbacks) {
                    parent = parent?.parentFragment
                    if (parent == null) {
                        return@run activity as? SendCallbacks ?: context as? SendCallbacks
                    }
                }
                parent
            }

            Timber.d(sendCallbacks?.address.toString())

            sendCallbacks?.let { callbacks ->
                if (callbacks.isWithdrawal == true) {
                    requireView().findViewById<TextView>(R.id.title_text).text =
                        getString(R.string.withdraw_funds)
                    requireView().findViewById<TextView>(R.id.howto_button).text =
                        getString(R.string.how_to_withdraw_funds)
                }

                view.findViewById<ConstraintLayout>(R.id.scan_button).setOnClickListener {
                    callbacks.showSuccess()
                }

                val currency = callbacks.currency

                // Currency ids 10 and 77 get fixed string or icon resources; any other selected
                // currency shows its own name and icon, and a null currency leaves the layout's
                // defaults.
                if (currency != null && currency.id == 10) {
                    view.findViewById<TextView>(R.id.currency_name).text =
                        getString(R.string.euro_token)
                    view.findViewById<ImageView>(R.id.currency_icon)
                        .setImageResource(R.drawable.euro_icon_black)
                } else if (currency != null && currency.id == 77) {
                    view.findViewById<TextView>(R.id.currency_name).text = currency.name
                    view.findViewById<ImageView>(R.id.currency_icon)
                        .setImageResource(R.drawable.ic_goc_gift)
                } else if (currency != null) {
                    view.findViewById<TextView>(R.id.currency_name).text = currency.name
                    view.findViewById<ImageView>(R.id.currency_icon).setImageResource(currency.icon)
                    // Icons are tinted with the currency colour unless display_name is "ELI".
                    if (currency.display_name != "ELI") {
                        view.findViewById<ImageView>(R.id.currency_icon).imageTintList =
                            ColorStateList.valueOf(currency.color)
                    }
                }

                // Moves an amount suffix out of the address, e.g. "abc?amount=5" leaves the
                // address "abc" and sets recipient to "5".
                if (callbacks.address.contains("?amount=")) {
                    val n = callbacks.address.substringAfter("?amount=");

                    // With an empty suffix such as "abc?amount=", the address is kept whole and
                    // recipient is untouched.
                    if (n.isNotEmpty()) {
                        callbacks.address = callbacks.address.substringBefore("?amount")
                        callbacks.recipient = n
                    }
                }

                requireView().findViewById<EditText>(R.id.wallet_address).setText(callbacks.address)
                requireView().findViewById<Button>(R.id.next_button).setOnClickListener {

                    // The withdrawal flag follows the last validation; SendSuccessFragment reads
                    // it to choose its title.
                    callbacks.isWithdrawal = external

                    // An external address with currency id 10 shows a confirmation message instead
                    // of going on to clearForm.
                    if (external && callbacks.currency != null && callbacks.currency!!.id == 10) {
                        callbacks.showConfirmation(
                            getString(R.string.whoops_minor_issue),
                            getString(R.string.withdraw_euro_error),
                            R.drawable.rocket_crash_red
                        )
                    } else {
                        callbacks.clearForm()
                    }

                }

                // First check of the address filled in above, passing false as toggleButton's
                // second argument; later edits use the default true.
                validateJob = validate(false)

                requireView().findViewById<EditText>(R.id.wallet_address).addTextChangedListener {
                    // The host's address must be updated before the new validation starts, because
                    // validate reads the address from the host, not from the field.
                    callbacks.address = it
                    validateJob?.cancel()
                    validateJob = validate()
                }

                requireView().findViewById<TextView>(R.id.howto_button).setOnClickListener {
                    HowToSendDialog().show(childFragmentManager, null)
                }

                view.findViewById<ConstraintLayout>(R.id.select_currency_button).setOnClickListener {
                    callbacks.showFailure()
                }

                val root = this@WalletCurrencyFragment.view as? ViewGroup
                // The listener is removed in onDestroyView; the view and context checks guard
                // any late callback.
                val listener = ViewTreeObserver.OnGlobalLayoutListener {
                    if (this@WalletCurrencyFragment.view != null && context != null) {
                        val rect = Rect()
                        activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
                        // Compares the full root height with the visible frame: e.g. 1920 total
                        // and 1100 visible gives 820, above 1920 / 6 = 320, so the keyboard counts
                        // as shown.
                        val screenHeight = (requireView() as ViewGroup).rootView.height
                        val keypadHeight = abs(screenHeight - rect.height())
                        if (keypadHeight > screenHeight / 6) {
                            // keyboard shown
                            requireView().findViewById<TextView>(R.id.howto_button)?.let {
                                it.hide()
                            }
                        } else {
                            // keyboard hidden
                            requireView().findViewById<TextView>(R.id.howto_button)?.let {
                                it.show()
                            }
                        }
                    }
                }
                layoutListener = listener
                root?.viewTreeObserver?.addOnGlobalLayoutListener(listener)


            }
        }
    }

    /**
     * Resolves the host again inside the coroutine and returns without changes if none is found,
     * then checks the host's current address with the wallet API and updates the error display and
     * the next button.
     */
    private fun validate(m: Boolean = true): Job = launchSafe {

        // Walks up the parent fragments, falling back to the activity or the context
        val sendCallbacks: SendCallbacks = run {
            var parent = parentFragment
            while (parent !is SendCallbacks) {
                parent = parent?.parentFragment
                if (parent == null) {
                    return@run activity as? SendCallbacks ?: context as? SendCallbacks
                }
            }
            parent
        } ?: return@launchSafe

        try {
            val validation = ElipayApi.wallet.walletInfo(sendCallbacks.address)

            Timber.d("type of address: " + validation.type)

            // Set before the currency check, so it changes even when the address is rejected
            // below.
            external = (validation.type == WalletInfo.TYPE_EXTERNAL)

            // An internal address whose crypto_currency differs from the selected currency gets
            // the error tint and text, and returns early so the final toggle below cannot
            // re-enable next.
            if (validation.type == WalletInfo.TYPE_INTERNAL && sendCallbacks.currency != null && validation.crypto_currency != sendCallbacks.currency?.id) {
                requireView().findViewById<EditText>(R.id.wallet_address).backgroundTintList =
                    ColorStateList.valueOf(Color.parseColor("#e16969"))
                requireView().findViewById<AppCompatTextView>(R.id.error_text).show()
                requireView().findViewById<Button>(R.id.next_button)
                    .toggleButton(false, m)
                return@launchSafe

            } else {
                requireView().findViewById<AppCompatTextView>(R.id.error_text).hide()
                requireView().findViewById<EditText>(R.id.wallet_address).backgroundTintList =
                    ColorStateList.valueOf(Color.parseColor("#f1f1f2"))
            }

        } catch (ex: Exception) {
            // Cancellation from a newer edit is rethrown so this coroutine really stops; any other
            // failure is only logged and falls through to the final toggle, leaving external and
            // the error display as they were.
            if (ex is CancellationException) throw ex
            Timber.e(ex)
        }

        // Reached for a matching internal address, an external one or a failed lookup: the button
        // state then depends only on a non-blank address and a selected currency.
        if (sendCallbacks.address.isNotBlank() && sendCallbacks.currency != null) {
            requireView().findViewById<Button>(R.id.next_button).toggleButton(true, m)
        } else {
            requireView().findViewById<Button>(R.id.next_button)
                .toggleButton(false, m)
        }
    }

}
