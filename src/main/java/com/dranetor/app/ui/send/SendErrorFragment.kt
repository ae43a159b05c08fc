/*
 * Shows the result screen for a failed send or withdrawal, filling one layout from the fragment
 * arguments and from the nearest SendCallbacks host. onViewCreated first finds that host by
 * climbing the parent fragments, then writes the amounts and moves the title down by the status
 * bar height. Inside launchSafe it takes one of two routes. With no "error" parcelable it uses the
 * "title", "icon" and "message" arguments; otherwise it maps ErrorResponse.type to a message
 * string and a set of buttons. The button handlers finish the activity, go back, call the host's
 * goBack, open the KYC action, or finish and restart MainActivity, depending on the case and on
 * isWithdrawal.
 */
package com.dranetor.app.ui.send

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.error.ApiErrorType
import com.dranetor.app.api.error.ErrorResponse
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.util.KycTier
import com.dranetor.app.util.hide
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.launchAction
import com.dranetor.app.util.statusID
import timber.log.Timber

/**
 * Arguments must be set before the view is created, because requireArguments throws when they are
 * missing.
 */
internal class SendErrorFragment : CoroutineAwareFragment() {

    override val layoutId: Int?
        get() = R.layout.fragment_send_error

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {

        // A null result, meaning the key is absent, selects the argument-driven branch inside
        // launchSafe instead of the ApiErrorType mapping.
        val errorResponse: ErrorResponse? = requireArguments().getParcelable("error")

        // Walk up the parent fragments; once the chain runs out, fall back to the activity or the context
        var listener: Any? = parentFragment
        // The loop stops at the first SendCallbacks it meets. For example, if this fragment sits
        // in A, which is not a SendCallbacks, and A sits in B, which is one, then listener goes
        // from A to B and the loop exits. If parentFragment is null at the start, the null fails
        // the type check, next is null, and the fallback runs at once.
        while (listener !is SendCallbacks) {
            val next = (listener as Fragment?)?.parentFragment
            if (next == null) {
                // If neither the activity nor the context implements SendCallbacks, listener stays
                // null. The safe cast below then skips the whole apply block, so none of the views
                // are filled in and no buttons are wired.
                listener = activity as? SendCallbacks ?: context as? SendCallbacks
                break
            }
            listener = next
        }

        (listener as SendCallbacks?)?.apply {
                    // When recipient parses as a number, it is formatted with the host currency
                    // (for example "12.5" goes through formatCurrency). Otherwise the raw
                    // recipient text is shown unchanged.
                    view.findViewById<TextView>(R.id.crypto_amount).text =
                        this.recipient.toDoubleOrNull()?.let { formatCurrency(it, this.currency).toString() } ?: this.recipient

                    // A null currency fails this comparison, so it takes the else branch and shows
                    // the formatted reference amount.
                    if (this.currency?.id == 10) {
                        val textView = view.findViewById<TextView>(R.id.euro_amount)
                        textView.hide()

                    } else {
                        Timber.d("EURO amount: ${this.reference}")
                        val textView = view.findViewById<TextView>(R.id.euro_amount)
                        // The formatted reference stays in euro_amount unless a later branch hides
                        // it or replaces it with amountText.
                        textView.text = formatMoney(this.reference.toDouble())
                    }

                    (requireView().findViewById<TextView>(R.id.title_text).layoutParams as ViewGroup.MarginLayoutParams).apply {
                        topMargin += requireActivity().getStatusBarHeight()
                        requireView().findViewById<TextView>(R.id.title_text).layoutParams = this
                    }
                    // Every view change from here on happens in the launchSafe block. The two
                    // branches below are exclusive, joined by the early return at the end of the
                    // null-error path.
                    launchSafe {
                        // This path gets all of its text from the arguments and hides both amount
                        // views. The screen therefore shows only the title, the icon and the
                        // message.
                        if (errorResponse == null) {
                            requireView().findViewById<TextView>(R.id.title_text)
                                .setText(arguments?.getString("title"))
                            requireView().findViewById<TextView>(R.id.crypto_amount)
                                .hide()
                            requireView().findViewById<TextView>(R.id.euro_amount)
                                .hide()

                            // getInt falls back to 0 when "icon" was not supplied. The resource id
                            // passed to the ImageView is taken as given.
                            requireView().findViewById<ImageView>(R.id.error_icon)
                                .setImageResource(
                                    requireArguments().getInt(
                                        "icon"
                                    )
                                )
                            requireView().findViewById<AppCompatTextView>(R.id.error_message)
                                .apply {
                                    text = requireArguments().getString("message")

                                    // The host's currency is copied into a local val so the null
                                    // check below can smart-cast it for the id comparison.
                                    val currency = currency
                                    // isWithdrawal is nullable, and only an explicit true counts
                                    // as a withdrawal here. The Close handlers further down do the
                                    // opposite: anything but false also restarts MainActivity.
                                    if (isWithdrawal == true && currency != null) {
                                        // Example: isWithdrawal true and currency id 10 give a
                                        // single Close button that finishes the activity. The
                                        // return leaves the apply block early, so the restyling
                                        // and the Try again and secondary Close buttons below are
                                        // skipped. Any other combination, such as a null
                                        // isWithdrawal or another currency id, falls through to
                                        // them.
                                        if (currency.id == 10) {
                                            return@apply run {
                                                requireView().findViewById<Button>(R.id.main_button)
                                                    .apply {
                                                        setText(getString(R.string.close))
                                                        setOnClickListener {
                                                            activity?.finish()
                                                        }
                                                        isVisible = true
                                                    }
                                                return@run
                                            }
                                        }
                                    }
                                    // setTextSize(float) uses sp units, so the message is shown at
                                    // 20sp in the fixed colour below. The WITHDRAW_FAILED branch
                                    // repeats the same styling.
                                    setTextSize(20f)
                                    setTextColor(Color.parseColor("#4e7a7f"))
                                    requireView().findViewById<Button>(R.id.main_button).apply {
                                        setText(getString(R.string.try_again))
                                        setOnClickListener {
                                            // Try again on this path calls the host's goBack. The
                                            // WITHDRAW_FAILED branch uses the activity's
                                            // onBackPressed instead.
                                            goBack()
                                        }
                                        isVisible = true
                                    }
                                    requireView().findViewById<Button>(R.id.secondary_button)
                                        .apply {
                                            setText(getString(R.string.close))
                                            setOnClickListener {
                                                activity?.finish()
                                            }
                                            isVisible = true
                                        }
                                }
                            // This return ends the launchSafe block, so the when over
                            // errorResponse.type below never runs without an ErrorResponse.
                            return@launchSafe
                        }
                        // Each branch sets the message and makes visible only the buttons it
                        // configures. Buttons a branch leaves alone keep whatever visibility they
                        // already had. Types with no branch of their own fall to the final else.
                        when (errorResponse.type) {
                            ApiErrorType.MISSING_WALLET,
                            ApiErrorType.INTERNAL_ADDRESS_INVALID,
                            ApiErrorType.EXTERNAL_ADDRESS_INVALID -> {
                                requireView().findViewById<AppCompatTextView>(R.id.error_message)
                                    .setText(R.string.address_error)
                                requireView().findViewById<Button>(R.id.secondary_button).apply {
                                    setText(getString(R.string.close))
                                    setOnClickListener {
                                        // finish() only schedules the close, so the fragment's
                                        // context is still usable for starting MainActivity right
                                        // after. A null isWithdrawal takes the restart path.
                                        if (isWithdrawal == false) activity?.finish() else {
                                            activity?.finish()
                                            MainActivity.IntentLauncher.start(this@SendErrorFragment.context)
                                        }
                                    }
                                    isVisible = true
                                }
                                requireView().findViewById<Button>(R.id.main_button).apply {
                                    setText(getString(R.string.new_transfer))
                                    // New transfer goes back one step through the activity's back
                                    // handling, presumably to the send form, and leaves the
                                    // activity running.
                                    setOnClickListener {
                                        activity?.onBackPressed()
                                    }
                                    isVisible = true
                                }
                            }
                            ApiErrorType.TRANSFER_LIMIT_EXCEEDED,
                            ApiErrorType.WITHDRAW_LIMIT_EXCEEDED_MAX -> {
                                requireView().findViewById<AppCompatTextView>(R.id.error_message)
                                    .setText(R.string.transfer_daily_limit_error)
                                // Replaces the formatted reference written earlier with the host's
                                // amountText. Only the two limit-exceeded types do this.
                                requireView().findViewById<TextView>(R.id.euro_amount)
                                    .setText(amountText)
                                requireView().findViewById<Button>(R.id.main_button).apply {
                                    setText(getString(R.string.close))
                                    setOnClickListener {
                                        if (isWithdrawal == false) activity?.finish() else {
                                            activity?.finish()
                                            MainActivity.IntentLauncher.start(this@SendErrorFragment.context)
                                        }
                                    }
                                    isVisible = true
                                }
                            }
                            ApiErrorType.WITHDRAW_LIMIT_EXCEEDED_MIN -> {
                                requireView().findViewById<AppCompatTextView>(
                                    R.id.error_message
                                ).setText(R.string.transfer_min_withdraw_error)
                                requireView().findViewById<Button>(R.id.main_button).apply {
                                    setText(getString(R.string.close))
                                    setOnClickListener {
                                        if (isWithdrawal == false) activity?.finish() else {
                                            activity?.finish()
                                            MainActivity.IntentLauncher.start(this@SendErrorFragment.context)
                                        }
                                    }
                                    isVisible = true
                                }
                            }
                            ApiErrorType.WITHDRAW_NOT_ALLOWED_FOR_CURRENCY -> {
                                // Only the "EURT" symbol gets the dedicated string. Every other
                                // currency, including a null one, shows the server's own message.
                                if (currency?.symbol == "EURT") {
                                    requireView().findViewById<AppCompatTextView>(
                                        R.id.error_message
                                    ).setText(R.string.euro_token_withdraw_error)
                                } else {
                                    requireView().findViewById<AppCompatTextView>(
                                        R.id.error_message
                                    ).text = errorResponse.message
                                }
                                requireView().findViewById<Button>(R.id.main_button).apply {
                                    setText(getString(R.string.close))
                                    setOnClickListener {
                                        if (isWithdrawal == false) activity?.finish() else {
                                            activity?.finish()
                                            MainActivity.IntentLauncher.start(this@SendErrorFragment.context)
                                        }
                                    }
                                    isVisible = true
                                }
                            }

                            // Unlike most branches, the main button here leads back to create a
                            // new request. Close is the secondary action.
                            ApiErrorType.WITHDRAW_EXPIRED -> {
                                requireView().findViewById<AppCompatTextView>(
                                    R.id.error_message
                                ).setText(R.string.withdraw_request_expired)
                                requireView().findViewById<Button>(R.id.main_button).apply {
                                    setText(getString(R.string.create_new_withdraw))
                                    setOnClickListener {
                                        activity?.onBackPressed()
                                    }
                                    isVisible = true
                                }
                                requireView().findViewById<Button>(R.id.secondary_button).apply {
                                    setText(getString(R.string.close))
                                    setOnClickListener {
                                        // This Close always restarts MainActivity, regardless of
                                        // isWithdrawal.
                                        activity?.finish()
                                        MainActivity.IntentLauncher.start(this@SendErrorFragment.context)
                                    }
                                    isVisible = true
                                }
                            }

                            ApiErrorType.CANT_TRANSFER_TO_MERCHANT -> {
                                requireView().findViewById<AppCompatTextView>(
                                    R.id.error_message
                                ).setText(R.string.cant_transfer_to_merchant)

                                requireView().findViewById<Button>(R.id.main_button).apply {
                                    setText(getString(R.string.close))
                                    setOnClickListener {
                                        if (isWithdrawal == false) activity?.finish() else {
                                            activity?.finish()
                                            MainActivity.IntentLauncher.start(this@SendErrorFragment.context)
                                        }
                                    }
                                    isVisible = true
                                }
                            }

                            ApiErrorType.WITHDRAW_FAILED -> {
                                // Like the no-error path, this branch changes the title, hides
                                // both amounts and restyles the message. The difference is that it
                                // uses fixed string resources instead of arguments.
                                requireView().findViewById<TextView>(R.id.title_text)
                                    .setText(getString(R.string.withdraw_unsuccessful))
                                requireView().findViewById<TextView>(R.id.crypto_amount).isGone =
                                    true
                                requireView().findViewById<TextView>(R.id.euro_amount).isGone = true
                                requireView().findViewById<AppCompatTextView>(
                                    R.id.error_message
                                ).apply {
                                    setText(getString(R.string.withdraw_error_message))
                                    setTextSize(20f)
                                    setTextColor(Color.parseColor("#4e7a7f"))
                                }
                                requireView().findViewById<Button>(R.id.main_button).apply {
                                    setText(getString(R.string.try_again))
                                    setOnClickListener {
                                        activity?.onBackPressed()
                                    }
                                    isVisible = true
                                }
                                requireView().findViewById<Button>(R.id.secondary_button).apply {
                                    setText(getString(R.string.close))
                                    setOnClickListener {
                                        activity?.finish()
                                        MainActivity.IntentLauncher.start(this@SendErrorFragment.context)
                                    }
                                    isVisible = true
                                }
                            }

                            ApiErrorType.TIER_LIMIT_EXCEEDED -> {
                                // The tier is read from GlobalStorage when this branch runs. The
                                // same kycStatus is captured by the unlock button's click handler
                                // below.
                                val kycStatus = GlobalStorage.getKycStatus()
                                when (kycStatus.statusID()) {
                                    // All three TIER1 statuses get the upgrade prompt. Every other
                                    // status goes to the else branch and is treated as a tier 2
                                    // limit.
                                    KycTier.TIER1, KycTier.TIER1DEPOSIT, KycTier.TIER1PURCHASED -> {
                                        requireView().findViewById<AppCompatTextView>(
                                            R.id.error_message
                                        ).setText(R.string.tier1_limit_error)
                                        requireView().findViewById<Button>(R.id.secondary_button)
                                            .apply {
                                                setText(getString(R.string.close))
                                                setOnClickListener {
                                                    // This Close only finishes the activity and never
                                                    // restarts MainActivity, whatever the value of
                                                    // isWithdrawal.
                                                    activity?.finish()
                                                }
                                                isVisible = true
                                            }
                                        requireView().findViewById<Button>(R.id.main_button)
                                            .apply {
                                                setText(getString(R.string.unlock_more_credit))
                                                this.setOnClickListener {
                                                    // launchAction may return null. The safe call then
                                                    // makes the tap do nothing instead of throwing.
                                                    kycStatus.launchAction()
                                                        ?.invoke(this@SendErrorFragment.requireContext())
                                                }
                                                isVisible = true
                                            }
                                    }
                                    else -> {
                                        // Any status not listed above, including one that maps to
                                        // no known tier, ends up here with the tier 2 message.
                                        requireView().findViewById<AppCompatTextView>(
                                            R.id.error_message
                                        ).setText(R.string.tier2_limit_error)
                                        requireView().findViewById<Button>(R.id.main_button)
                                            .apply {
                                                setText(getString(R.string.close))
                                                setOnClickListener {
                                                    if (isWithdrawal == false) activity?.finish() else {
                                                        activity?.finish()
                                                        MainActivity.IntentLauncher.start(this@SendErrorFragment.context)
                                                    }
                                                }
                                                isVisible = true
                                            }

                                    }
                                }
                            }

                            // The monthly limit reuses the tier 2 message, with no tier lookup and
                            // no upgrade button.
                            ApiErrorType.TIER_MONTHLY_LIMIT_EXCEEDED -> {
                                requireView().findViewById<AppCompatTextView>(
                                    R.id.error_message
                                ).setText(R.string.tier2_limit_error)
                                requireView().findViewById<Button>(R.id.main_button).apply {
                                    setText(getString(R.string.close))
                                    setOnClickListener {
                                        if (isWithdrawal == false) activity?.finish() else {
                                            activity?.finish()
                                            MainActivity.IntentLauncher.start(this@SendErrorFragment.context)
                                        }
                                    }
                                    isVisible = true
                                }
                            }


                            else -> requireView().findViewById<AppCompatTextView>(
                                R.id.error_message
                            ).apply {
                                // Unmapped error types show the server message verbatim, with a
                                // single Close button that follows the same isWithdrawal rule as
                                // most other branches.
                                text = errorResponse.message
                                requireView().findViewById<Button>(R.id.main_button).apply {
                                    setText(getString(R.string.close))
                                    setOnClickListener {
                                        if (isWithdrawal == false) activity?.finish() else {
                                            activity?.finish()
                                            MainActivity.IntentLauncher.start(this@SendErrorFragment.context)
                                        }
                                    }
                                    isVisible = true
                                }
                            }
                        }
                    }
                }
    }
}
