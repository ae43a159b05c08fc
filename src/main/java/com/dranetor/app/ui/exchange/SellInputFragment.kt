/*
 * Runs the amount-entry screen for selling a crypto balance, with one input that switches between
 * a crypto side and a fiat side. onViewCreated reads the balance and saved values from the
 * ExchangeView host, connects the input display to its numpad and the quick-sell buttons, and
 * restores the side last used. On each entry, amountConverter asks ElipayApi.exchange.convert for
 * the other side's value and caches the fee. The value and side listeners write both values back
 * to the host and call updateUIState, which re-checks the amount against the minimum, the balance
 * and the limit, then sets the info line and the Next button.
 */
package com.dranetor.app.ui.exchange

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.ActiveInput
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.components.CryptoInputDisplay
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hide
import com.dranetor.app.util.roundTo
import com.dranetor.app.util.show
import com.dranetor.app.util.toFixed
import kotlinx.coroutines.Job

class SellInputFragment : CoroutineAwareFragment() {
    
    override val layoutId: Int =  R.layout.fragment_amount_input_sell
    
    /**
     * Set by amountConverter, rounded to 2 places, and read by showFeeDialog. It stays 0.0 until
     * the first conversion, so opening the fee dialog before any input shows a zero fee.
     */
    private var feeAmount: Double = 0.0

    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The host is found before any coroutine starts, so a missing host throws straight away
        // instead of inside launchSafe.
        val exchangeView = findExchangeView()
            ?: throw Exception("This fragment requires SellCryptoController")
        
        launchSafe {

            // The currency comes from the host's balance and drives the title, the icon, the
            // display and every convert call below.
            val currency = exchangeView.balance.requireCurrency()

            findView<TextView>(R.id.title_text).let { view ->
                view.text = getString(R.string.sell_currency, currency.name)
                view.layoutParams = (view.layoutParams as ViewGroup.MarginLayoutParams).also {
                    // The status bar height is added to the margin set in the layout, not put in
                    // its place, so the title sits below the status bar.
                    it.topMargin += requireActivity().getStatusBarHeight()
                }
            }


            findView<CryptoInputDisplay>(R.id.crypto_input_display).connectWithNumpad(this@SellInputFragment, findView(R.id.numpad))
            findView<ImageView>(R.id.currency_icon).setImageResource(currency.icon)


            // Every currency's icon except the one whose display_name is "ELI" is tinted with the
            // currency colour. That one keeps the colours of its image.
            if (currency.display_name != "ELI") {
                findView<ImageView>(R.id.currency_icon).imageTintList = ColorStateList.valueOf(currency.color)
            }
            
            findView<CryptoInputDisplay>(R.id.crypto_input_display).currency = currency
            findView<CryptoInputDisplay>(R.id.crypto_input_display).onFeeClickListener = { showFeeDialog() }
            // Converting a fiat amount of "20" (the fourth argument) gives, in amount_from, the
            // crypto amount needed for that minimum. This is shown as the first info text.
            findView<CryptoInputDisplay>(R.id.crypto_input_display).setInfo(
                "${ElipayApi.exchange.convert(currency.id, 10, null, "20").amount_from} ${currency.display_name} is minimum amount"
            )
            findView<CryptoInputDisplay>(R.id.crypto_input_display).addActiveInputListener {
                // The chosen side is stored on the host, so restoring the screen later reopens the
                // same side.
                exchangeView.selectedIndex = it.inputType
                updateUIState()
            }
            findView<CryptoInputDisplay>(R.id.crypto_input_display).addValueListener {
                findView<CryptoInputDisplay>(R.id.crypto_input_display).apply {
                    // The host's fromCurrency receives the fiat value and toCurrency the crypto
                    // value. The restore branch below reads them back in the same way.
                    exchangeView.fromCurrency = fiatValue
                    exchangeView.toCurrency = cryptoValue
                }
                updateUIState()
            }

            // Called with the text just entered and returns the other side's value. On the crypto
            // side the amount goes in as the third argument and received_amount comes back. On the
            // fiat side it goes in as the fourth argument and amount_from comes back. The fee of
            // each conversion is cached as a side effect.
            findView<CryptoInputDisplay>(R.id.crypto_input_display).amountConverter = {
                val fromCrypto = findView<CryptoInputDisplay>(R.id.crypto_input_display).activeInput == ActiveInput.typeDefault
                val offer = if (fromCrypto) {
                    ElipayApi.exchange.convert(currency.id, 10, it)
                } else {
                    ElipayApi.exchange.convert(currency.id, 10, null, it)
                }
                feeAmount = roundTo(offer.fee_amount.toDouble(), 2)
                findView<CryptoInputDisplay>(R.id.crypto_input_display).feeAmount = feeAmount

                if (fromCrypto) offer.received_amount else offer.amount_from
            }

            // The divisors 1, 2 and 4 fill in the whole balance, half of it and a quarter of it.
            findView<TextView>(R.id.sell_all_button).setOnClickListener { instantSellAmount(exchangeView.balance, 1) }
            findView<TextView>(R.id.sell_half_button).setOnClickListener { instantSellAmount(exchangeView.balance, 2) }
            findView<TextView>(R.id.sell_quarter_button).setOnClickListener { instantSellAmount(exchangeView.balance, 4) }
            // The Next button clears the host's inputs. It is clickable only while
            // setNextButtonEnabled(true) is in effect.
            findView<Button>(R.id.next_button).setOnClickListener {  exchangeView.clearInputs() }

            // The host's stored side is applied to the display before its value is restored, so
            // the branch below fills the matching field.
            findView<CryptoInputDisplay>(R.id.crypto_input_display).setActiveInput(exchangeView.selectedIndex, false)

            // Any side other than typeAlternate is the crypto side, where the fee is added to the
            // amount entered.
            if (exchangeView.selectedIndex != ActiveInput.typeAlternate) {
                findView<CryptoInputDisplay>(R.id.crypto_input_display).feeString = R.string.pluss_amount_fee
                findView<CryptoInputDisplay>(R.id.crypto_input_display).setValue(
                    if (exchangeView.toCurrency != "0") {
                        // Normalises the stored crypto string for display, e.g. "0.50000000" gives
                        // "0.5", "2.0" gives "2" and "0.0005" stays "0.0005".
                        exchangeView.toCurrency.toBigDecimal().stripTrailingZeros().toPlainString()
                    } else "0"
                )

                // On the crypto side the available amount is the raw balance, formatted in its
                // currency.
                findView<TextView>(R.id.available_balance).text =
                    getString(R.string.amount_available, formatCurrency(exchangeView.balance.amount.toDouble(), currency).toString())

                findView<TextView>(R.id.iwant_text).hide(animation = false)
            } else {
                // On the fiat side the fee is included in the amount entered, and the stored fiat
                // string is restored unchanged.
                findView<CryptoInputDisplay>(R.id.crypto_input_display).feeString = R.string.incl_amount_fee
                findView<CryptoInputDisplay>(R.id.crypto_input_display).setValue(exchangeView.fromCurrency)

                // The stored euro_amount of the balance is shown at first. updateFiatDisplay later
                // replaces it with the converted received_amount.
                findView<TextView>(R.id.available_balance).text =
                    getString(R.string.amount_available, formatMoney(exchangeView.balance.euro_amount))

                findView<TextView>(R.id.iwant_text).show()
            }


            // Full opacity is set only after every setup step above has run inside the coroutine.
            view.alpha = 1f
        }
    }

    // Walks up the parent fragments, falling back to the activity or the context
    private fun findExchangeView(): ExchangeView? {
        var parent: Fragment? = parentFragment
        // If the direct parent is already an ExchangeView the loop never runs. If there is no
        // parent fragment at all, the first pass yields null and goes straight to the fallback.
        while (parent !is ExchangeView) {
            parent = parent?.parentFragment
            if (parent == null) {
                // Reached once no parent fragment is left. The host is then looked
                // up on the activity, then on the context.
                return (activity as? ExchangeView) ?: (context as? ExchangeView)
            }
        }
        return parent
    }

    private fun setNextButtonEnabled(enabled: Boolean, animate: Boolean = true) {
        val button = findView<Button>(R.id.next_button)

        // Animate tint color change (smooth update)
        val currentTintInt = button.backgroundTintList?.defaultColor ?: 0

        // Enabled => teal, Disabled => light gray
        val enabledColor = Color.parseColor("#3db3c3")
        val disabledColor = Color.parseColor("#d4d4d4") // Light grey
        val targetColor = if (enabled) enabledColor else disabledColor

        // Each animation frame installs a new single-colour tint. A duration of 0 jumps straight
        // to the target colour. Every call in this class uses the default animate = true.
        val animator = ValueAnimator.ofArgb(currentTintInt, targetColor).apply {
            addUpdateListener { animation ->
                val animatedColor = animation.animatedValue as Int
                button.setBackgroundTintList(ColorStateList.valueOf(animatedColor))
            }
            duration = if (animate) 300L else 0L
        }
        animator.start()

        // Update clickable state
        button.isClickable = enabled
    }

    /**
     * The quick-sell buttons call this. The value is set through setValue, so the display's own
     * listeners then update the host and the checks.
     */
    private fun instantSellAmount(balance: Balance, divisor: Int) {
        launchSafe {

            // The whole balance is converted once. The fiat side divides received_amount, e.g.
            // 100.00 / 4 gives "25.00". The crypto side divides the raw balance, e.g. 0.5 / 2
            // gives "0.25000000". Grouping is off and the ',' is replaced because toFixed output may
            // use a comma as decimal separator.
            val offer = ElipayApi.exchange.convert(balance.requireCurrency().id, 10, balance.amount)

            // The active side decides which unit is filled in: fiat with 2 decimals on
            // typeAlternate, crypto with 8 decimals otherwise.
            if (findView<CryptoInputDisplay>(R.id.crypto_input_display).activeInput == ActiveInput.typeAlternate) {
                findView<CryptoInputDisplay>(R.id.crypto_input_display).setValue((offer.received_amount.toDouble() / divisor).toFixed(2, false).replace(',', '.'))
            } else {
                findView<CryptoInputDisplay>(R.id.crypto_input_display).setValue((balance.amount.toDouble() / divisor).toFixed(8, false).replace(',', '.'))
            }
        }
    }

    /**
     * The host is looked up again on each call, and the check runs in its own coroutine, whose Job
     * is returned. It runs on every value or side change.
     */
    private fun updateUIState(): Job = launchSafe {


        val exchangeView = findExchangeView()
            ?: throw Exception("This fragment requires ${ExchangeView::class.simpleName}")
        val currency: Currency = exchangeView.balance.requireCurrency()
        if (findView<CryptoInputDisplay>(R.id.crypto_input_display).activeInput == ActiveInput.typeAlternate) {
            updateFiatDisplay(currency, exchangeView)
        } else {
            updateCryptoDisplay(currency, exchangeView)

        }
    }

    private suspend fun updateCryptoDisplay(currency: Currency, exchangeView: ExchangeView) {
        findView<CryptoInputDisplay>(R.id.crypto_input_display).feeString = R.string.pluss_amount_fee
        // The limits are the crypto amounts needed for fiat amounts of 20 and 1000, so both sides
        // share the same bounds in different units. Each update makes these two convert calls
        // again.
        val minAmount = roundTo(ElipayApi.exchange.convert(currency.id, 10, null, "20").amount_from.toDouble(), 8)
        val maxAmount = roundTo(ElipayApi.exchange.convert(currency.id, 10, null, "1000").amount_from.toDouble(), 8)
        
        val availableBalance = exchangeView.balance.amount.toDouble()

        findView<TextView>(R.id.available_balance).text = getString(R.string.amount_available, formatCurrency(availableBalance, currency).toString())

        val amount = roundTo(findView<CryptoInputDisplay>(R.id.crypto_input_display).cryptoValue.toDouble(), 8)
        val balanceVal = roundTo(exchangeView.balance.amount.toDouble(), 8)

        // Zero is left out here so that an empty input gets the neutral message from the first
        // branch instead of an error.
        val isAmountLow = amount < minAmount && amount != 0.0
        val isBalanceLow = amount > balanceVal
        val isLimitBreach = amount > maxAmount

        // Only the first matching case applies. For example, with a minimum of 0.0005, an amount
        // of 0.0003 hits isAmountLow. An amount that is both above the balance and above the
        // maximum shows the balance message, not the limit one.
        when {
            amount == 0.0 -> {
                // The second argument is false here and true in the failing branches below, so an
                // empty input is not marked the same way as a rejected amount.
                findView<CryptoInputDisplay>(R.id.crypto_input_display).setInfo(
                    getString(R.string.amount_is_minimum_amount, formatCurrency(minAmount, currency)),
                    false
                )
                setNextButtonEnabled(false)
            }

            isAmountLow -> {
                findView<CryptoInputDisplay>(R.id.crypto_input_display).setInfo(
                    getString(R.string.amount_is_minimum_amount, formatCurrency(minAmount, currency)),
                    true
                )
                setNextButtonEnabled(false)

            }

            isBalanceLow -> {
                findView<CryptoInputDisplay>(R.id.crypto_input_display).setInfo(
                    getString(
                        R.string.amount_available,
                        formatCurrency(exchangeView.balance.amount.toDouble(), currency)
                    ),
                    true
                )
                setNextButtonEnabled(false)

            }

            isLimitBreach -> {
                findView<CryptoInputDisplay>(R.id.crypto_input_display).setInfo(
                    getString(R.string._300_is_daily_limit),
                    true
                )
                setNextButtonEnabled(false)

            }

            else -> {
                findView<CryptoInputDisplay>(R.id.crypto_input_display).setInfoError(false)
                setNextButtonEnabled(true)

            }
        }

        findView<TextView>(R.id.iwant_text).hide(animation = false)
    }

    private suspend fun updateFiatDisplay(currency: Currency, exchangeView: ExchangeView) {

        findView<CryptoInputDisplay>(R.id.crypto_input_display).feeString = R.string.incl_amount_fee

        // The whole crypto balance is converted, and its received_amount, rounded to 2 places, is
        // the most that can be entered on the fiat side.
        val availableBalance = roundTo(ElipayApi.exchange.convert(currency.id, 10, exchangeView.balance.amount).received_amount.toDouble(), 2)

        findView<TextView>(R.id.available_balance).text = getString(R.string.amount_available, formatMoney(availableBalance))


        val amount = roundTo(findView<CryptoInputDisplay>(R.id.crypto_input_display).fiatValue.toDouble(), 2)
        // Fixed fiat bounds of 20 and 1000 apply here. For example, 15 is too little, 0 gets the
        // neutral message, and 1200 against a balance of 1500 hits amountTooHigh.
        val isTooLittleAmount = amount < 20 && amount != 0.0
        val balanceTooLow = amount > availableBalance
        val amountTooHigh = amount > 1000



        // The order matters just as on the crypto side. For example, 1200 against a converted
        // balance of 800 shows the balance message, because balanceTooLow is checked before
        // amountTooHigh.
        when {
            amount == 0.0 -> {
                findView<CryptoInputDisplay>(R.id.crypto_input_display).setInfo(
                    getString(R.string.amount_is_minimum_amount, formatMoney(20.0)),
                    false
                )
                setNextButtonEnabled(false)
            }

            isTooLittleAmount -> {
                findView<CryptoInputDisplay>(R.id.crypto_input_display).setInfo(
                    getString(R.string.amount_is_minimum_amount, formatMoney(20.0)),
                    true
                )
                setNextButtonEnabled(false)

            }

            balanceTooLow -> {
                findView<CryptoInputDisplay>(R.id.crypto_input_display).setInfo(
                    getString(
                        R.string.amount_available,
                        formatMoney(availableBalance)
                    ),
                    true
                )
                setNextButtonEnabled(false)

            }

            amountTooHigh -> {
                findView<CryptoInputDisplay>(R.id.crypto_input_display).setInfo(
                    getString(R.string._300_is_daily_limit),
                    true
                )
                setNextButtonEnabled(false)

            }

            else -> {

                findView<CryptoInputDisplay>(R.id.crypto_input_display).setInfoError(false)
                setNextButtonEnabled(true)

            }
        }

        findView<TextView>(R.id.iwant_text).show()
    }


    private fun showFeeDialog() {
        // Shows one fee line built from the last cached feeAmount. The dialog is added to this
        // fragment's child manager without a tag.
        FeeExplanationDialog.newInstance(listOf(
            FeeItem(getString(R.string.exchange_service), formatMoney(feeAmount), getString(R.string.exchange_fee_info))
        )).show(childFragmentManager, null)
    }

}
