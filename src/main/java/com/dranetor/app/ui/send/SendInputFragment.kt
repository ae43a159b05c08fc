/*
 * Drives an amount-entry screen for sending or withdrawing a balance owned by a SendCallbacks host
 * found up the fragment chain. onViewCreated sets the texts and asks
 * ElipayApi.exchange.convertTransfer whether a withdraw fee applies, storing the answer in
 * feeApplied. It then wires the CryptoInputDisplay, the numpad and the quick-fraction buttons.
 * After setup, each value or input-type change from the display runs validateFiatAmount (currency
 * id 10) or updateCryptoUIState, and both enable the next button only when the amount passes their
 * checks. feeApplied is shared state written by the setup coroutine and by the display's
 * amountConverter, while the host's recipient, reference and amountType carry the entered amount
 * across recreations.
 */
package com.dranetor.app.ui.send

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.ActiveInput
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.components.CryptoInputDisplay
import com.dranetor.app.ui.components.NumpadInput
import com.dranetor.app.ui.exchange.FeeExplanationDialog
import com.dranetor.app.ui.exchange.FeeItem
import com.dranetor.app.util.toggleButton
import com.dranetor.app.util.show
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.roundTo
import com.dranetor.app.util.toFixed
import kotlinx.coroutines.Job
import timber.log.Timber

/**
 * Needs a SendCallbacks host with a balance and a currency; without them onViewCreated returns
 * early and the screen is never wired.
 */
class SendInputFragment : CoroutineAwareFragment() {
    /**
     * The layout is shared with a sell screen, so its sell_* buttons and title are relabelled by
     * showSendTexts or showWithdrawTexts.
     */
    override val layoutId: Int = R.layout.fragment_amount_input_sell
    /**
     * Set from convertTransfer results: true when withdraw_fee_amount is positive. It decides
     * whether a zero amount shows a blank hint or a minimum-amount hint, and whether the minimum
     * check runs at all.
     */
    private var feeApplied = false

    // Looks up the send callbacks among the parent fragments, else on the activity or the context.
    private fun findCallbacks(): SendCallbacks? {
        var parent = parentFragment
        // The loop exits only when parent is a SendCallbacks, so the nearest implementing ancestor
        // wins and the smart cast lets it be returned directly.
        while (parent !is SendCallbacks) {
            if (parent == null) {
                return activity as? SendCallbacks ?: context as? SendCallbacks
            }
            parent = parent.parentFragment
        }
        return parent
    }

    private fun showSendTexts(currency: Currency) {
        requireView().findViewById<Button>(R.id.next_button).text = getString(R.string.preview_send)
        requireView().findViewById<TextView>(R.id.title_text).text =
            getString(R.string.send_currency, currency.name)

        requireView().findViewById<TextView>(R.id.sell_all_button).text = getString(R.string.send_all)
        requireView().findViewById<TextView>(R.id.sell_half_button).text = getString(R.string.send_1_2)
        requireView().findViewById<TextView>(R.id.sell_quarter_button).text = getString(R.string.send_1_4)
    }

    /**
     * Unlike the send labels, the fraction labels here are literal text rather than string
     * resources.
     */
    private fun showWithdrawTexts(currency: Currency) {
        requireView().findViewById<TextView>(R.id.title_text).text =
            getString(R.string.withdraw_currency, currency.name)
        requireView().findViewById<Button>(R.id.next_button).text = getString(R.string.preview_withdraw)

        requireView().findViewById<TextView>(R.id.sell_all_button).text = getString(R.string.all)
        requireView().findViewById<TextView>(R.id.sell_half_button).text = "1/2"
        requireView().findViewById<TextView>(R.id.sell_quarter_button).text = "1/4"
    }

    /**
     * Runs in launchSafe because each call makes one network convertTransfer request. It fails at
     * balance!! if the host's balance has been cleared since setup.
     */
    private fun updateCryptoUIState() = launchSafe {
        val callbacks = findCallbacks() ?: throw Exception("This fragment requires ${SendCallbacks::class.simpleName}")
        val balance = callbacks.balance!!
        val currency = balance.requireCurrency()
        val inputDisplay = requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display)
        val nextButton = requireView().findViewById<Button>(R.id.next_button)
        // The default input holds the currency's own amount, so limits here use 8 decimal
        // places; the else branch works in fiat with 2.
        if (inputDisplay.activeInput != ActiveInput.typeAlternate) {
            val info = ElipayApi.exchange.convertTransfer(currency.id, 10, "10", callbacks.address)
            // Minimum is the fee plus amount_to from converting "10", each rounded to 8 places;
            // e.g. fee 0.0005 and amount_to 0.0021 give 0.0026.
            val minAmountEur = (roundTo(info.withdraw_fee_amount.toDouble(), 8) + roundTo(info.conversion_data.amount_to.toDouble(), 8))
            val maxAmount = roundTo(balance.amount.toDouble(), 8)
            val enteredAmount = roundTo(inputDisplay.cryptoValue.toDouble(), 8)
            requireView().findViewById<TextView>(R.id.available_balance).text =
                getString(R.string.amount_available, formatCurrency(maxAmount, currency))

            // Branch order matters: zero checks first, then the minimum only when a fee applies,
            // then the balance cap. With min 0.0026 and feeApplied, entering 0.001 lands in the
            // third branch; entering 0.5 against a balance of 0.3 lands in the fourth.
            if (enteredAmount == 0.0 && !feeApplied) {
                inputDisplay.setInfo(null)
                inputDisplay.feeString = R.string.empty
                val fee = inputDisplay.findViewById<TextView>(R.id.fee_info)
                fee.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                nextButton.toggleButton(false)
            } else if (enteredAmount == 0.0 && feeApplied) {
                // Same message as the below-minimum branch; only the second setInfo argument
                // differs, false here and true there.
                inputDisplay.setInfo(
                    getString(
                        R.string.amount_is_minimum_amount, formatCurrency(minAmountEur, currency)
                    ), false
                )
                nextButton.toggleButton(false)
            } else if (enteredAmount < minAmountEur && feeApplied) {
                inputDisplay.setInfo(
                    getString(
                        R.string.amount_is_minimum_amount, formatCurrency(minAmountEur, currency)
                    ), true
                )
                nextButton.toggleButton(false)
            } else if (enteredAmount > maxAmount) {
                inputDisplay.setInfo(
                    getString(
                        R.string.amount_available, formatCurrency(maxAmount, currency)
                    ), true
                )
                nextButton.toggleButton(false)
            } else {
                inputDisplay.setInfo(null)
                // When a fee applies, the fee text chosen in onViewCreated is left in place
                // instead of the zero-fee text.
                if (!feeApplied) inputDisplay.feeString = R.string.and_zero_fee
                val fee = inputDisplay.findViewById<TextView>(R.id.fee_info)
                // The question-mark icon sits at the end edge only while the amount is accepted;
                // the zero-without-fee branch clears it.
                fee.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.questionmark_icon,
                    0
                )
                nextButton.toggleButton(true)
            }
        } else {
            // Converts the whole balance, so amount_from is the largest amount expressible in the
            // alternate unit.
            val info = ElipayApi.exchange.convertTransfer(currency.id, null, balance.amount, callbacks.address)
            val maxAmount = roundTo(info.conversion_data.amount_from.toDouble(), 2)
            // Uses withdraw_equivalent_fee_amount when present, else scales the fee by
            // amount_from/amount_to, then adds 10. E.g. fee 0.001, amount_from 300, amount_to 0.01
            // gives 0.001 × 30000 = 30.00, so the minimum is 40.00.
            val minAmount = (
                    info.withdraw_equivalent_fee_amount?.toDouble()?.let { roundTo(it, 2) }
                        ?: roundTo(
                                info.withdraw_fee_amount.toDouble() *
                                        (info.conversion_data.amount_from.toDouble() / info.conversion_data.amount_to.toDouble()), 2
                                )
                    ).let { roundTo(it + 10, 2) }
            val enteredAmount = roundTo(inputDisplay.fiatValue.toDouble(), 2)
            // The two zero checks are swapped relative to the default branch, which has no effect
            // because they are mutually exclusive.
            if (enteredAmount == 0.0 && feeApplied) {
                inputDisplay.setInfo(getString(
                    R.string.amount_is_minimum_amount, formatMoney(minAmount)
                ), false)
                nextButton.toggleButton(false)
            } else if (enteredAmount == 0.0 && !feeApplied) {
                inputDisplay.setInfo(null)
                inputDisplay.feeString = R.string.empty
                val fee = inputDisplay.findViewById<TextView>(R.id.fee_info)
                fee.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                nextButton.toggleButton(false)
            } else if (enteredAmount < minAmount && feeApplied) {
                inputDisplay.setInfo(getString(
                    R.string.amount_is_minimum_amount, formatMoney(minAmount)
                ), true)
                nextButton.toggleButton(false)
            } else if (enteredAmount > maxAmount) {
                inputDisplay.setInfo(getString(
                    R.string.amount_available, formatMoney(maxAmount)
                ), true)
                nextButton.toggleButton(false)
            } else {
                inputDisplay.setInfo(null)
                if (!feeApplied) inputDisplay.feeString = R.string.and_zero_fee
                val fee = inputDisplay.findViewById<TextView>(R.id.fee_info)
                fee.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.questionmark_icon,
                    0
                )

                nextButton.toggleButton(true)
            }
        }
    }

    /**
     * Synchronous, with no network call and no minimum check; used only for currency id 10. It
     * compares cryptoValue and the balance, both rounded to 2 places.
     */
    private fun validateFiatAmount() {
        val callbacks = findCallbacks() ?: throw Exception("This fragment requires ${SendCallbacks::class.simpleName}")
        val balance = callbacks.balance ?: throw NullPointerException("balance is null")
        val inputDisplay = requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display)
        val nextButton = requireView().findViewById<Button>(R.id.next_button)
        val input = roundTo(inputDisplay.cryptoValue.toDouble(), 2)
        val available = roundTo(balance.amount.toDouble(), 2)
        if (input > available) {
            inputDisplay.setInfo("${formatMoney(available)} is available", true)
            nextButton.toggleButton(false)
        } else if (input == 0.0) {
            inputDisplay.setInfo(null)
            nextButton.toggleButton(false)
        } else {
            inputDisplay.setInfo(null)
            nextButton.toggleButton(true)
        }
    }

    /**
     * Every view lookup and listener below depends on the host; an early return leaves the numpad
     * and buttons unconnected.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val callbacks = findCallbacks() ?: return
        val balance = callbacks.balance ?: return
        val currency = callbacks.currency ?: return
        Timber.d("withdraw: ${callbacks.isWithdrawal}")
        // A null isWithdrawal counts as a send.
        if (callbacks.isWithdrawal == true) {
            showWithdrawTexts(currency)
        } else {
            showSendTexts(currency)
        }

        val title = requireView().findViewById<TextView>(R.id.iwant_text)
        title.show(true)


        // The next button only hands control back through goBack; validation merely toggles
        // whether it is enabled.
        requireView().findViewById<Button>(R.id.next_button).setOnClickListener {
            callbacks.goBack()
        }
        val headerText = requireView().findViewById<TextView>(R.id.title_text)
        val headerLayoutParams = headerText.layoutParams as ViewGroup.MarginLayoutParams
        // Adds the status bar height to the inflated margin so the title sits below the status
        // bar.
        headerLayoutParams.topMargin = headerLayoutParams.topMargin + requireActivity().getStatusBarHeight()
        headerText.layoutParams = headerLayoutParams

        val display = requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display)
        display.currency = currency
        display.feeString = R.string.and_zero_fee
        display.setInfo(null)
        // The quick buttons pass divisors 1, 2 and 4 to instantSendAmount, which splits the
        // available amount.
        requireView().findViewById<TextView>(R.id.sell_all_button).setOnClickListener {
            instantSendAmount(1)
        }
        requireView().findViewById<TextView>(R.id.sell_half_button).setOnClickListener {
            instantSendAmount(2)
        }
        requireView().findViewById<TextView>(R.id.sell_quarter_button).setOnClickListener {
            instantSendAmount(4)
        }

        launchSafe {
            // This probe converts "1" just to learn whether a withdraw fee exists and in which
            // currency.
            val info = ElipayApi.exchange.convertTransfer(currency.id, null, "1", callbacks.address)
            if (info.withdraw_fee_amount.toDouble() > 0) {
                display.feeString = R.string.minus_amount_fee
                feeApplied = true
                val fiatCurrency =
                    GlobalStorage.getCurrencies().first { it.id == info.withdraw_fee_currency }
                display.feeCurrency = fiatCurrency
                display.feeAmount = info.withdraw_fee_amount.toDouble()
                // The host receives the fee amount and fee currency through its amount and
                // selectedCurrency fields.
                callbacks.amount = display.feeAmount
                callbacks.selectedCurrency = display.feeCurrency
                display.onFeeClickListener = {
                    FeeExplanationDialog
                        .newInstance(
                            listOf(
                                FeeItem(
                                    getString(R.string.service_fee),
                                    display.feeAmount.toFixed(
                                        8
                                    ).trimEnd('0').trimEnd('.').trimEnd(',') + " ${display.feeCurrency?.display_name}",
                                    getString(R.string.external_transfer_fee_info)
                                )
                            )
                        )
                        .show(parentFragmentManager, null)
                }
            } else {
                feeApplied = false
                // Currency id 10 gets the plain zero_fee text; every other currency gets
                // and_zero_fee.
                display.feeString = if (currency.id == 10) R.string.zero_fee else R.string.and_zero_fee
                display.onFeeClickListener = {
                    FeeExplanationDialog
                        .newInstance(
                            listOf(
                                FeeItem(
                                    getString(R.string.no_transaction_fee),
                                    "",
                                    getString(R.string.internal_transaction_info)
                                )
                            )
                        )
                        .show(parentFragmentManager, null)
                }
            }
            if (currency.id == 10) {
                // For id 10 the raw value goes straight into recipient and is validated
                // synchronously.
                display.addValueListener {
                    callbacks.recipient = it
                    validateFiatAmount()
                }
                requireView().findViewById<ImageView>(R.id.currency_icon).setImageResource(R.drawable.euro_icon_black)
                requireView().findViewById<TextView>(R.id.available_balance).text =
                    getString(
                        R.string.amount_available, formatMoney(balance.amount.toDouble())
                    )
                display.setActiveInput(ActiveInput.typeDefault, false)
                // Deferred with post so the flag is set after the current UI message, once
                // setActiveInput has returned.
                display.post {
                    display.singleInputMode = true
                }
            } else {
                if (currency.id == 77) {
                    requireView().findViewById<ImageView>(R.id.currency_icon).setImageResource(R.drawable.ic_goc_gift)
                }
                // The initial hint shows amount_to from converting "10" to currency 10, without
                // the fee that updateCryptoUIState later adds.
                val infoEur = ElipayApi.exchange.convertTransfer(currency.id, 10, "10", callbacks.address)
                display.setInfo(
                    getString(
                        R.string.amount_is_minimum_amount, formatCurrency(infoEur.conversion_data.amount_to.toDouble(), currency)
                    )
                )
                // Converts the entered text into the other unit: alternate input yields amount_to
                // to 8 places, default input yields amount_from to 2 places. Commas become dots so
                // locale-formatted output stays parseable. Each conversion also refreshes
                // feeApplied and feeAmount.
                display.amountConverter = { input ->
                    if (display.activeInput == ActiveInput.typeAlternate) {
                        val conversionData = ElipayApi.exchange.convertTransfer(currency.id, 10, input, callbacks.address)
                        feeApplied = conversionData.withdraw_fee_amount.toDouble() > 0
                        display.feeAmount = conversionData.withdraw_fee_amount.toDouble()
                        conversionData.conversion_data.amount_to.toDouble().toFixed(8, false).replace(',', '.')
                    } else {
                        val conversionData = ElipayApi.exchange.convertTransfer(currency.id, null, input, callbacks.address)
                        feeApplied = conversionData.withdraw_fee_amount.toDouble() > 0
                        display.feeAmount = conversionData.withdraw_fee_amount.toDouble()
                        conversionData.conversion_data.amount_from.toDouble().toFixed(2, false).replace(',', '.')
                    }
                }
                // Switching units stores the new input type on the host and reruns the checks.
                display.addCurrencyListener { input ->
                    callbacks.amountType = input.inputType
                    updateCryptoUIState()
                }

                display.addValueListener {
                    // recipient always gets cryptoValue, whichever input is active.
                    callbacks.recipient = display.cryptoValue
                    updateCryptoUIState()
                }
                requireView().findViewById<ImageView>(R.id.currency_icon).setImageResource(currency.icon)
                // The tint is skipped only for the display name "ELI", so that icon keeps its
                // drawn colours.
                if (currency.display_name != "ELI") {
                    requireView().findViewById<ImageView>(R.id.currency_icon)
                        .imageTintList = ColorStateList.valueOf(currency.color)
                }
                requireView().findViewById<TextView>(R.id.available_balance).text =
                    getString(
                        R.string.amount_available, formatCurrency(balance.amount.toDouble(), currency).toString()
                    )
                // Restores the unit the user last chose, kept on the host.
                display.setActiveInput(callbacks.amountType, false)
            }
            val numpad = requireView().findViewById<NumpadInput>(R.id.numpad)
            display.connectWithNumpad(this@SendInputFragment, numpad)

            // Restores the previous amount: default input takes recipient; alternate takes
            // reference, passed through when it is "0", else parsed and trimmed, so "12.50"
            // becomes "12.5" and "100" becomes "100".
            if (display.activeInput == ActiveInput.typeDefault) {
                display.setValue(callbacks.recipient)
            } else {
                display.setValue(
                    if (callbacks.reference == "0") callbacks.reference else callbacks.reference.toDouble()
                        .toBigDecimal().toPlainString().trimEnd('0').trimEnd('.')
                )
            }

            // The view is made fully opaque only after all setup and value restoration in this
            // coroutine has finished.
            view.alpha = 1f
        }

    }

    /**
     * Fills the display with balance/divide. Id 10 uses 2 places. The alternate unit converts the
     * full balance and divides amount_from, to 2 places. Otherwise the result has 8 places, e.g.
     * 0.3 / 4 gives "0.07500000".
     */
    fun instantSendAmount(divide: Int): Job = launchSafe {
        val callbacks = findCallbacks()
        // Falls back to "0" when the balance is missing, although a missing host returns on the
        // next line anyway.
        val available = callbacks?.balance?.amount ?: "0"
        callbacks ?: return@launchSafe
        val currency = callbacks.currency ?: return@launchSafe
        val display = requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display)
        if (currency.id == 10) {
            display.setValue((available.toDouble() / divide).toFixed(2, false).replace(',', '.'))
        } else if (display.activeInput == ActiveInput.typeAlternate) {
            val conversionData = ElipayApi.exchange.convertTransfer(currency.id, null, available, callbacks.address)
            display.setValue(
                (conversionData.conversion_data.amount_from.toDouble() / divide).toFixed(2, false).replace(',', '.')
            )
        } else {
            display.setValue((available.toDouble() / divide).toFixed(8, false).replace(',', '.'))
        }
    }
}
