/*
 * Runs the buy amount screen inside a SellFlowView. The user types an amount into a numpad-driven
 * CryptoInputDisplay, and the fragment converts it through ElipayApi.exchange between currency id
 * 10 and the flow's currency. It checks the amount against a limit of 20 to 1000 and turns the
 * next button on or greys it out. Entered values and the active input are written to and restored
 * from the parent SellFlowView, so they survive the view being rebuilt. The next button either
 * opens card entry at once or first compares the charging amount with the balance held in currency
 * 10.
 */
package com.dranetor.app.ui.exchange

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.ActiveInput
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.components.CryptoInputDisplay
import com.dranetor.app.ui.components.NumpadInput
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.roundTo

class BuyInputFragment : CoroutineAwareFragment() {
    override val layoutId: Int? = R.layout.fragment_amount_input

    /**
     * Written by amountConverter, rounded to 2 places, and read only by showFeeDialog, so the
     * dialog shows the fee from the latest conversion.
     */
    private var feeAmount = 0.0
    private var instantFee = 0.0
    /**
     * Set only by the next-button handler and read right after, to choose between UnlockSepaDialog
     * and card entry.
     */
    private var hasSufficientBalance: Boolean = false

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        // Without a SellFlowView parent or a selected currency, the method returns before any view
        // is wired, leaving the screen inert.
        val sellFlowView = this.findParent<SellFlowView>() ?: return
        val currency = sellFlowView.currency ?: return

        val nextButton = view.findViewById<Button>(R.id.next_button)
        nextButton.text = this.getString(R.string.preview_buy)

        val cryptoInputDisplay = view.findViewById<CryptoInputDisplay>(R.id.crypto_input_display)
        cryptoInputDisplay.currency = currency
        // Restores the input side the flow last used, since tintColor holds an ActiveInput value,
        // not a colour.
        cryptoInputDisplay.setActiveInput(sellFlowView.tintColor, false)

        activity?.let {
            val titleText = view.findViewById<TextView>(R.id.title_text)
            val titleMargin = (titleText.layoutParams as android.view.ViewGroup.MarginLayoutParams).apply {
                // Pushes the title below the status bar by adding its height to the top margin
                // already set in the layout; this is skipped while no activity is attached.
                topMargin += it.getStatusBarHeight()
            }
            titleText.layoutParams = titleMargin
        }

        val numpadInput = view.findViewById<NumpadInput>(R.id.numpad)
        cryptoInputDisplay.connectWithNumpad(this, numpadInput)

        val titleText = view.findViewById<TextView>(R.id.title_text)
        titleText.text = this.getString(R.string.buy_currency, currency.name)

        val currencyIcon = view.findViewById<ImageView>(R.id.currency_icon)
        currencyIcon.setImageResource(currency.icon)
        // A currency whose display_name is "ELI" keeps its icon's own colours, while every other
        // icon is tinted with currency.color.
        if (currency.display_name != "ELI") {
            currencyIcon.imageTintList = android.content.res.ColorStateList.valueOf(currency.color)
        }

        nextButton.setOnClickListener {
            launchSafe {
                fun startCard() {
                    sellFlowView.showCardEntry()
                }

                // When credit cards are allowed, no conversion or balance check runs and the flow
                // goes straight to card entry.
                if (AppPrefs.canUseCreditCard) {
                    startCard()
                    return@launchSafe
                }

                // The request mirrors the input side: amountFrom with sellFlowView.amount2 when the
                // alternate input is active, otherwise amountTo with sellFlowView.fiatAmount.
                // feeStrategy is sent only while sellFlowView.isInstantBuy is true.
                val fromAmountVal = if (sellFlowView.tintColor == ActiveInput.typeAlternate) {
                    ElipayApi.exchange.convert(
                        10,
                        currency.id,
                        amountFrom = sellFlowView.amount2,
                        feeStrategy = if (sellFlowView.isInstantBuy) "subtraction" else null
                    )
                } else {
                    ElipayApi.exchange.convert(
                        10,
                        currency.id,
                        amountTo = sellFlowView.fiatAmount,
                    )
                }

                // first throws if no balance entry has currency 10; otherwise that balance's
                // euro_amount is compared with charging_amount from the conversion above.
                val euro = ElipayApi.balance.getBalances().first { it.currency == 10 }

                hasSufficientBalance = (euro.euro_amount >= fromAmountVal.charging_amount.toDouble())

                if (!hasSufficientBalance) {
                    UnlockSepaDialog().show(childFragmentManager, null)
                } else {
                    startCard()
                }
            }
        }

        // Called by the display with the typed amount. On the alternate input the amount is sent
        // as amountFrom and amount_to is returned; otherwise it is sent as amountTo and
        // amount_from is returned. The display itself gets the fee unrounded, while the fields
        // keep a 2-place copy for the dialog. A missing instant_fee_amount becomes 0.0.
        cryptoInputDisplay.amountConverter = { fiatAmount ->
            val isAlternate = cryptoInputDisplay.activeInput == ActiveInput.typeAlternate

            val convert = if (isAlternate) {
                ElipayApi.exchange.convert(
                    10,
                    currency.id,
                    amountFrom = fiatAmount
                )
            } else {
                ElipayApi.exchange.convert(
                    10,
                    currency.id,
                    amountTo = fiatAmount,
                )
            }
            instantFee = convert.instant_fee_amount?.toDouble()?.let { roundTo(it, 2) } ?: 0.0
            feeAmount = roundTo(convert.fee_amount.toDouble(), 2)

            cryptoInputDisplay.feeAmount = convert.fee_amount.toDouble()
            if (isAlternate) convert.amount_to else convert.amount_from
        }

        launchSafe {
            // Registering inside launchSafe places the listeners and the initial value on the
            // coroutine path, after the converter above is set.
            cryptoInputDisplay.onFeeClickListener = this@BuyInputFragment::showFeeDialog

            cryptoInputDisplay.addCurrencyListener {
                // Keeps the flow's active-input record in sync, so the click handler and a rebuilt
                // view pick the same request side.
                sellFlowView.tintColor = it.inputType
                updateUIState()
            }
            cryptoInputDisplay.addValueListener {
                // fiatAmount receives the crypto value and amount2 the fiat value; the buy request
                // sends fiatAmount as amountTo.
                sellFlowView.fiatAmount = cryptoInputDisplay.cryptoValue
                sellFlowView.amount2 = cryptoInputDisplay.fiatValue

                updateUIState()
            }

            // Puts the stored amount back into the display, reading amount2 for the alternate
            // input and fiatAmount otherwise, which mirrors how the value listener wrote them.
            if (sellFlowView.tintColor == ActiveInput.typeAlternate) {
                cryptoInputDisplay.setValue(sellFlowView.amount2)
            } else {
                // Drops trailing decimal zeros and then a dangling point, so "12.50" becomes "12.5",
                // "10.00" becomes "10" and "100" stays "100".
                cryptoInputDisplay.setValue(sellFlowView.fiatAmount.let { if ('.' in it) it.trimEnd('0').trimEnd('.') else it })
            }
            // Sets the button and info text for the restored value, so a rebuilt screen does not
            // start with a stale button state.
            updateUIState()
        }
    }

    /**
     * Animates the button tint from its current colour, or from transparent if none is set, to the
     * target colour. With animated false the duration is 0, so the colour jumps. Clickability
     * changes at once rather than when the animation ends, so a disabled button stops taking taps
     * during the fade.
     */
    fun setNextButtonEnabled(enabled: Boolean, animated: Boolean = true) {
        if (enabled) {
            // --- GRÜN: Zu aktivem Grün animieren ---
            val nextButton = requireView().findViewById<Button>(R.id.next_button)
            val currentColor = nextButton.backgroundTintList?.defaultColor ?: android.graphics.Color.TRANSPARENT
            val targetColor = Color.parseColor("#3db3c3")

            val animator = android.animation.ValueAnimator.ofArgb(currentColor, targetColor)
            animator.addUpdateListener { valueAnimator ->
                nextButton.backgroundTintList = android.content.res.ColorStateList.valueOf(valueAnimator.animatedValue as Int)
            }
            animator.duration = if (animated) 300L else 0
            animator.start()
            nextButton.isClickable = true
        } else {
            // --- GRAU: Zu inaktivem Grau animieren ---
            val nextButton = requireView().findViewById<Button>(R.id.next_button)
            val currentColor = nextButton.backgroundTintList?.defaultColor ?: android.graphics.Color.TRANSPARENT
            val targetColor = Color.parseColor("#d4d4d4")

            val animator = android.animation.ValueAnimator.ofArgb(currentColor, targetColor)
            animator.addUpdateListener { valueAnimator ->
                nextButton.backgroundTintList = android.content.res.ColorStateList.valueOf(valueAnimator.animatedValue as Int)
            }
            animator.duration = if (animated) 300L else 0
            animator.start()
            nextButton.isClickable = false
        }
    }

    private fun showFeeDialog() {
        // The card row is shown only when cards are allowed and carries instantFee; the
        // exchange-service row with feeAmount is always shown.
        val dialogItems = if (AppPrefs.canUseCreditCard) {
            listOf(
                FeeItem(this.getString(R.string.payment_card), formatMoney(instantFee), "${this.getString(R.string.card_fee_info)}\n${this.getString(R.string.exchange_fee_info)}"),
                FeeItem(this.getString(R.string.exchange_service), formatMoney(feeAmount), this.getString(R.string.exchange_fee_info))
            )
        } else {
            listOf(
                FeeItem(this.getString(R.string.exchange_service), formatMoney(feeAmount), this.getString(R.string.exchange_fee_info))
            )
        }
        FeeExplanationDialog.newInstance(dialogItems).show(childFragmentManager, null)
    }

    /**
     * Validates the EUR amount (fiat bubble) against min/max limits.
     * Does NOT make an API call — uses the already-set fiat value.
     */
    private fun validateCryptoAmount() {
        // The check runs on the display's fiatValue after roundTo with 2 places.
        val cryptoInputDisplay = requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display)
        val fiatAmount = roundTo(cryptoInputDisplay.fiatValue.toDouble(), 2)
        // For example, 0 shows the minimum message with false as the second argument, 15 shows the
        // same message with true, 1500 shows the daily-limit text, and 500 clears the info and
        // enables the button.
        val minEuro = 20
        val maxEuro = 1000.0

        if (fiatAmount == 0.0) {
            cryptoInputDisplay.setInfo(
                getString(R.string.amount_is_minimum_amount, formatMoney(minEuro.toDouble())),
                false
            )
            setNextButtonEnabled(false)
        } else if (fiatAmount < minEuro) {
            cryptoInputDisplay.setInfo(
                getString(R.string.amount_is_minimum_amount, formatMoney(minEuro.toDouble())),
                true
            )
            setNextButtonEnabled(false)
        } else if (fiatAmount > maxEuro) {
            cryptoInputDisplay.setInfo(
                getString(R.string._300_is_daily_limit),
                true
            )
            setNextButtonEnabled(false)
        } else {
            cryptoInputDisplay.setInfoError(false)
            setNextButtonEnabled(true)
        }
    }

    private fun updateUIState() {
        /**
         * Updates Next button enabled state and error messages.
         * Only calls API when crypto bubble is active (needs conversion), otherwise validates EUR directly.
         */
        launchSafe {
            val sellFlowView = this@BuyInputFragment.findParent<SellFlowView>() ?: return@launchSafe
            val currency = sellFlowView.currency!!
            val cryptoInputDisplay = requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display)

            // Early return with validation for EUR (no API call needed)
            if (cryptoInputDisplay.activeInput != ActiveInput.typeDefault) {
                validateCryptoAmount()
                // Both branches restore full opacity once the validation result is known.
                view?.alpha = 1f
                return@launchSafe
            }

            // For crypto input: need API call to check if crypto amount exceeds limits
            updateCryptoInputState(currency)

            view?.alpha = 1f
        }
    }

    /**
     * Turns the fixed limits of 20 and 1000 in currency 10 into units of the chosen currency, then
     * applies the same four cases as validateCryptoAmount to the display's cryptoValue. Both
     * limits and the value are compared after roundTo with 8 places. For example, if 20 converts
     * to 0.0005 and 1000 to 0.025, then 0.0003 fails the minimum, 0.03 exceeds the limit, and 0.01
     * enables the button. Both convert calls run on every update.
     */
    suspend fun updateCryptoInputState(currency: Currency) {
        val exchange = ElipayApi.exchange

        val minEuro = 20
        val min = exchange.convert(
            amountFrom = minEuro.toString(),
            currencyFrom = 10,
            currencyTo = currency.id,
        )
        val minEuroToCrypto = roundTo(min.amount_to.toDouble(), 8)

        val maxEuro = 1000
        val max = exchange.convert(
            amountFrom = maxEuro.toString(),
            currencyFrom = 10,
            currencyTo = currency.id,
        )
        val maxEuroToCrypto = roundTo(max.amount_to.toDouble(), 8)

        val cryptoInputDisplay = requireView().findViewById<CryptoInputDisplay>(R.id.crypto_input_display)
        val cryptoValue = roundTo(cryptoInputDisplay.cryptoValue.toDouble(), 8)
        // An empty entry shows the minimum hint with false as the second argument, while a nonzero
        // amount below the minimum passes true.
        if (cryptoValue == 0.0) {
            cryptoInputDisplay.setInfo(
                getString(R.string.amount_is_minimum_amount, formatCurrency(minEuroToCrypto, currency)),
                false
            )
            setNextButtonEnabled(false)
        } else if (cryptoValue < minEuroToCrypto) {
            cryptoInputDisplay.setInfo(
                getString(R.string.amount_is_minimum_amount, formatCurrency(minEuroToCrypto, currency)),
                true
            )
            setNextButtonEnabled(false)
        } else if (cryptoValue > maxEuroToCrypto) {
            cryptoInputDisplay.setInfo(
                getString(R.string._300_is_daily_limit),
                true
            )
            setNextButtonEnabled(false)
        } else {
            cryptoInputDisplay.setInfoError(false)
            setNextButtonEnabled(true)
        }
    }
}
