/*
 * Runs the payment-method step of a sell flow, where the user pays for an exchange offer by card
 * (method 0) or from the token balance (method 1). onViewCreated wires the views and click
 * listeners. onResume fetches an offer preview and the balances through updateExchangeAmounts and
 * schedules it again with launchTimedTask. The preview, fees and selectedMethod live in this
 * fragment, while the offer id, amounts and card source live on the SellFlowView found up the
 * hierarchy. confirmOffer sends the confirmation along the path chosen by selectedMethod.
 */
package com.dranetor.app.ui.exchange

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.api.exchange.ExchangeOffer
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.ActiveInput
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.disable
import com.dranetor.app.util.enable
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hide
import com.dranetor.app.util.launchTimedTask
import com.dranetor.app.util.show
import com.dranetor.app.util.toBigDecimal
import java.io.IOException
import java.util.Locale
import java.util.UUID
import retrofit2.HttpException

class ExchangePaymentMethodFragment : CoroutineAwareFragment() {
    /**
     * Assigned only by updateExchangeAmounts. The container click listeners check isInitialized
     * before selecting, but selectPaymentMethod reads it directly, so any other caller must run
     * after the first preview has loaded.
     */
    lateinit var preview: ExchangeOffer

    /**
     * Stays -1 until a method is picked. Only 0 selects the card path in confirmOffer, so -1 and 1
     * both confirm from the token balance.
     */
    var selectedMethod = -1
        private set
    /**
     * Derived in updateExchangeAmounts as instant_fee_amount minus exchangeFeeAmount. For example,
     * an instant fee of 3.50 and an exchange fee of 1.20 give 2.30, and the card row then shows
     * 3.50 including fees.
     */
    var cardFeeAmount = 0.0.toBigDecimal(2)
    var exchangeFeeAmount = 0.0.toBigDecimal(2)

    override val layoutId: Int? = R.layout.fragment_exchange_payment_method

    /**
     * Returns the direct parent at once if it is a SellFlowView. Otherwise it climbs parent
     * fragments, and once an ancestor that is not one has no parent it falls back to the activity,
     * then the context. It yields null when none of these implement the interface.
     */
    private fun findSellFlowView(): SellFlowView? {
        var currentFragment: Fragment? = this.parentFragment

        // Walk up the parent fragment hierarchy
        while (currentFragment !is SellFlowView) {
            currentFragment = currentFragment?.parentFragment
            if (currentFragment !is SellFlowView && currentFragment?.parentFragment == null) {
                // Fallback to checking if the activity or the context implements the interface
                return (activity as? SellFlowView) ?: (context as? SellFlowView)
            }
        }
        return currentFragment
    }

    /**
     * Re-enables the buy button because confirmOffer disables it and re-enables it only on its
     * normal path. It then maps the exception to an error on the flow view: an IOException shows
     * the connection message, an HttpException shows its parsed error response, and anything else
     * shows the default error.
     */
    override val errorHandler: (Exception) -> Unit = { exception ->
        val button = requireView().findViewById<Button>(R.id.buy_button)
        button.enable()
        val flowView = findSellFlowView()
        when (exception) {
            is IOException -> {
                flowView?.showError(
                    getString(R.string.connection_issue),
                    getString(R.string.check_connection),
                    R.drawable.ic_connection_error
                )
            }

            is HttpException -> {
                flowView?.showError(exception.errorResponse())
            }

            else -> {
                flowView?.showError()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        launchSafe {
            // Without a flow view or a currency, setup stops here, and none of the listeners below
            // are attached.
            val flowView = findSellFlowView() ?: return@launchSafe
            val currency = flowView.currency ?: return@launchSafe

            // Shows the flow's current fiatAmount until a preview replaces it with the quoted
            // received amount.
            this.requireView().findViewById<TextView>(R.id.crypto_amount).text =
                formatCurrency(flowView.fiatAmount.toDouble(), currency).toString()

            this.requireView().findViewById<TextView>(R.id.currency_name).text = currency.name

            // With card payments disallowed, only the token-balance option remains, so the card
            // row and both selection indicators are hidden. The button is enabled, but the line at
            // the end of this block still sets isClickable to false until a method is selected.
            if (!AppPrefs.canUseCreditCard) {
                this.requireView().findViewById<TextView>(R.id.select_title).text =
                    getString(R.string.payment_method).uppercase(Locale.getDefault())

                requireView().findViewById<View>(R.id.selected_indicator).hide()
                requireView().findViewById<View>(R.id.euro_token_selected_indicator).hide()

                requireView().findViewById<View>(R.id.payment_card_container).hide()

                requireView().findViewById<Button>(R.id.buy_button).enable()
                requireView().findViewById<View>(R.id.separator).hide()
            }


            val tour = this.requireView().findViewById<TextView>(R.id.title_text).layoutParams.let {
                it as ViewGroup.MarginLayoutParams
            }
            // Adds the status bar height to the title's top margin and, below, to the header
            // height, so the content starts below the status bar. The params are assigned back so
            // that the view applies the change.
            tour.topMargin += activity?.getStatusBarHeight() ?: 0

            this.requireView().findViewById<TextView>(R.id.title_text).layoutParams = tour


            val header = this.requireView().findViewById<View>(R.id.header_bg).layoutParams
            header.height += activity?.getStatusBarHeight() ?: 0
            this.requireView().findViewById<View>(R.id.header_bg).layoutParams = header

            this.requireView().findViewById<ConstraintLayout>(R.id.payment_card_container)
                .setOnClickListener {
                    // Taps before the first preview are ignored, because selectPaymentMethod reads
                    // preview.
                    if (::preview.isInitialized) selectPaymentMethod(0)
                }
            this.requireView().findViewById<ConstraintLayout>(R.id.euro_token_container)
                .setOnClickListener {
                    if (::preview.isInitialized) selectPaymentMethod(1)
                }

            // The card dialog lists both fees because the card total includes the exchange fee.
            // The amounts are read at tap time, so they reflect the most recent refresh.
            val cardFeeClick = View.OnClickListener {
                val items = listOf(
                    FeeItem(
                        name = getString(R.string.payment_card_service),
                        amount = formatMoney(cardFeeAmount.toDouble()),
                        description = getString(R.string.card_fee_info)
                    ),
                    FeeItem(
                        name = getString(R.string.exchange_service),
                        amount = formatMoney(exchangeFeeAmount.toDouble()),
                        description = getString(R.string.exchange_fee_info)
                    )
                )
                FeeExplanationDialog.newInstance(items).show(childFragmentManager, "FEE_DIALOG")
            }

            val exchangeFeeClick = View.OnClickListener {
                val items = listOf(
                    FeeItem(
                        name = getString(R.string.exchange_service),
                        amount = formatMoney(exchangeFeeAmount.toDouble()),
                        description = getString(R.string.exchange_fee_info)
                    )
                )
                FeeExplanationDialog.newInstance(items).show(childFragmentManager, "FEE_DIALOG")
            }
            requireView().findViewById<View>(R.id.payment_card_fee_info).setOnClickListener(cardFeeClick)
            requireView().findViewById<View>(R.id.payment_card_fee_amount).setOnClickListener(cardFeeClick)
            requireView().findViewById<View>(R.id.euro_token_fee_info).setOnClickListener(exchangeFeeClick)
            requireView().findViewById<View>(R.id.euro_token_fee_amount).setOnClickListener(exchangeFeeClick)

            this.requireView().findViewById<Button>(R.id.buy_button)
                .setOnClickListener {
                    confirmOffer()
                }

            // The button starts unclickable, and selectPaymentMethod turns clickability back on.
            this.requireView().findViewById<Button>(R.id.buy_button).isClickable = false
        }
    }

    /**
     * Disables the button to stop double submission. The token path confirms by offerId and copies
     * the received and source amounts back to the flow view before showing success. The card path
     * picks the request by the type of cardTokenSource. A missing or unrecognised source opens
     * card entry instead of confirming.
     */
    private fun confirmOffer() = launchSafe {

        val button = this.requireView().findViewById<Button>(R.id.buy_button)

        button.disable()

        val flowView = findSellFlowView() ?: return@launchSafe

        if (selectedMethod != 0) {
            val result = ElipayApi.exchange.confirmOffer(
                flowView.offerId
            )
            flowView.fiatAmount = result.received_amount
            flowView.amount2 = result.amount_from
            flowView.showSuccess()
        } else {
            flowView.cardTokenSource?.also { info ->
                when (info) {
                    is CardTokenInformation -> {
                        // A fresh random id is generated for each attempt and stored on the flow
                        // view. The same value is then passed in the request.
                        flowView.cardNumber = UUID.randomUUID().toString()

                        val result = ElipayApi.exchange.confirmOfferInstant(
                            GlobalStorage.keyPart,
                            flowView.offerId,
                            info.cardToken2.id,
                            flowView.cardNumber,
                            AppPrefs.email,
                            "Elly exchange",
                            "Elly exchange"
                        )

                        // Only the status "depositSuccess" counts as finished. Any other status
                        // hands the returned urls to the 3-D Secure step.
                        if (result.status == "depositSuccess") {
                            flowView.showSuccess()
                        } else {
                            flowView.handleThreeDSecure(result.urls)
                        }
                    }

                    is RawCardInformation -> {
                        flowView.cardNumber = UUID.randomUUID().toString()

                        val result = ElipayApi.exchange.confirmOfferInstantRaw(
                            GlobalStorage.keyPart,
                            flowView.offerId,
                            info.cardNumber,
                            info.expDate,
                            info.cvv,
                            info.firstName + " " + info.lastName,
                            flowView.cardNumber,
                            AppPrefs.email,
                            "Elly exchange",
                            "Elly exchange"
                        )

                        if (result.status == "depositSuccess") {
                            flowView.showSuccess()
                        } else {
                            flowView.handleThreeDSecure(result.urls)
                        }
                    }

                    else -> {
                        flowView.showAddCard()
                    }
                }
            } ?: run {
                flowView.showAddCard()
            }

        }

        button.enable()
    }


    @SuppressLint("SetTextI18n")
    private fun updateExchangeAmounts() = launchSafe {
        val flowView = findSellFlowView() ?: return@launchSafe
        val currency = flowView.currency ?: return@launchSafe

        // When the tint color maps to the alternate input, the preview is built from amount2.
        // Otherwise it is built from fiatAmount. "subtraction" is passed only while isInstantBuy is
        // set.
        preview = if (ActiveInput.of(
                flowView.tintColor
            ) == ActiveInput.of(ActiveInput.typeAlternate)
        ) {
            ElipayApi.exchange.previewOffer(
                10,
                currency.id,
                flowView.amount2,
                null,
                if (flowView.isInstantBuy) "subtraction" else null,
            )
        } else {
            ElipayApi.exchange.previewOffer(
                10,
                currency.id,
                null,
                flowView.fiatAmount,
                null
            )
        }

        // A preview without an offer id aborts the refresh at this point, before any fee or amount
        // is shown. It is stored before the balance request, so a method picked while that runs
        // confirms this offer.
        flowView.offerId = preview.offer_id ?: throw Exception("Missing offer id")

        val balances = ElipayApi.balance.getBalances()

        // first throws if no balance has currency 10, which is the same id passed to previewOffer.
        val fiatBalance = balances.first { it.currency == 10 }

        // The token option counts as affordable when the euro balance covers the token quote's
        // charging_amount.
        val enoughEliCoin = fiatBalance.euro_amount >= preview.charging_amount.toDouble()

        // Set before the card branch, because cardFeeAmount is derived from it.
        exchangeFeeAmount = preview.fee_amount.toBigDecimal(2)

        // The card row is filled only when the preview carries an instant quote. Without a card
        // source, the row shows a placeholder and hides the card icon.
        if (this.preview.instant_charging_amount != null) {
            flowView.cardTokenSource?.also {
                this.requireView().findViewById<TextView>(R.id.payment_card_number).text =
                    "•••• " + it.getCardToken()

                val stripe = this.requireView().findViewById<ImageView>(R.id.card_icon)
                val type = it.getCardType()
                // When the card type is unknown, resource id 0 is passed.
                stripe.setImageResource(type?.icon ?: 0)
            } ?: run {
                this.requireView().findViewById<View>(R.id.card_icon).hide()
                this.requireView().findViewById<TextView>(R.id.payment_card_number).text = "••••"
            }

            cardFeeAmount =
                (preview.instant_fee_amount?.toBigDecimal(2)
                    ?: 0.toBigDecimal(2)) - exchangeFeeAmount

            this.requireView().findViewById<TextView>(R.id.payment_card_fee_amount).text =
                getString(R.string.incl_amount_fee, formatMoney((exchangeFeeAmount + cardFeeAmount).toDouble()))
            this.requireView().findViewById<TextView>(R.id.payment_card_amount).text =
                formatMoney(preview.instant_charging_amount?.toDouble() ?: 0.0)
        } else {
            // Without an instant quote, the token method is selected and the card row is hidden.
            // The branches below may still change the visible rows.
            selectPaymentMethod(1)

            this.requireView().findViewById<View>(R.id.selected_indicator).hide()
            this.requireView().findViewById<View>(R.id.euro_token_selected_indicator).hide()
            this.requireView().findViewById<View>(R.id.payment_card_container).hide()
            this.requireView().findViewById<View>(R.id.separator).hide()
        }

        // There are three cases. If both are affordable and allowed, both rows are shown and the
        // current selection is kept. If only the token is allowed, the token is auto-selected. If
        // the balance is short but a card quote exists, the card is auto-selected. In any other
        // case, this block changes nothing, so earlier selection and visibility remain.
        if (enoughEliCoin && AppPrefs.canUseCreditCard) {
            this.requireView().findViewById<View>(R.id.euro_token_container).show()
            this.requireView().findViewById<View>(R.id.separator).show()

            this.requireView().findViewById<TextView>(R.id.euro_token_fee_amount).text =
                    getString(R.string.incl_amount_fee, formatMoney(exchangeFeeAmount.toDouble()))
            this.requireView().findViewById<TextView>(R.id.euro_token_amount).text =
                formatMoney(preview.charging_amount.toDouble())

            this.requireView().findViewById<TextView>(R.id.select_title).text =
                getString(R.string.select_payment_method).uppercase(Locale.getDefault())
        } else if (enoughEliCoin && !AppPrefs.canUseCreditCard) {
            selectPaymentMethod(1)


            this.requireView().findViewById<TextView>(R.id.euro_token_fee_amount).text =
                    getString(R.string.incl_amount_fee, formatMoney(exchangeFeeAmount.toDouble()))
            this.requireView().findViewById<TextView>(R.id.euro_token_amount).text =
                formatMoney(preview.charging_amount.toDouble())
            this.requireView().findViewById<TextView>(R.id.select_title).text =
                getString(R.string.payment_method).uppercase(Locale.getDefault())
        } else if (!enoughEliCoin && AppPrefs.canUseCreditCard && preview.instant_charging_amount != null) {
            selectPaymentMethod(0)

            this.requireView().findViewById<View>(R.id.selected_indicator).hide()
            this.requireView().findViewById<View>(R.id.euro_token_selected_indicator).hide()
            this.requireView().findViewById<View>(R.id.euro_token_container).hide()
            this.requireView().findViewById<View>(R.id.separator).hide()

            this.requireView().findViewById<TextView>(R.id.select_title).text =
                getString(R.string.payment_method).uppercase(Locale.getDefault())
        }

        // While isInstantBuy is set and the card is chosen, the received amount comes from the
        // instant quote; otherwise it comes from the token quote. This keeps flowView.fiatAmount
        // consistent with what is displayed.
        if(selectedMethod == 0 && flowView.isInstantBuy){
            flowView.fiatAmount = preview.instant_received_amount ?: "0"

            this.requireView().findViewById<TextView>(R.id.crypto_amount).text =
                formatCurrency(preview.instant_received_amount?.toDouble() ?: 0.0, currency).toString()
        }else{
            flowView.fiatAmount = preview.received_amount

            this.requireView().findViewById<TextView>(R.id.crypto_amount).text =
                formatCurrency(preview.received_amount.toDouble(), currency).toString()
        }

        // Full opacity is restored only after every step above has succeeded.
        this.view?.alpha = 1f
    }

    /**
     * Refreshes at once, then passes the same refresh to launchTimedTask with 15000. Each refresh
     * replaces preview and offerId, so a later confirmation uses the newest offer.
     */
    override fun onResume() {
        updateExchangeAmounts()
        launchTimedTask(15000) {
            updateExchangeAmounts()
        }
        super.onResume()
    }

    /**
     * Highlights the chosen indicator in greenyBlue and resets the other to white. It also updates
     * the displayed amount and flowView.fiatAmount. The card choice updates them only while
     * isInstantBuy is set, using the instant quote or "0". The token choice always uses
     * received_amount. It needs preview to be loaded and the view to exist.
     */
    fun selectPaymentMethod(type: Int) {
        val button = this.requireView().findViewById<Button>(R.id.buy_button)

        button.isClickable = true
        button.backgroundTintList = ColorStateList.valueOf(
            requireContext().getColorCompat(R.color.greenyBlue)
        )


        if (type == 0) {

            this.requireView().findViewById<ImageView>(R.id.selected_indicator).imageTintList =
                ColorStateList.valueOf(requireContext().getColorCompat(R.color.greenyBlue))

            this.requireView().findViewById<ImageView>(R.id.euro_token_selected_indicator).imageTintList =
                ColorStateList.valueOf(Color.WHITE)

            val flowView = findSellFlowView()
            if(flowView != null && flowView.isInstantBuy) {
                this.requireView().findViewById<TextView>(R.id.crypto_amount).text =
                    formatCurrency(
                        preview.instant_received_amount?.toDouble() ?: 0.0,
                        flowView.currency
                    ).toString()

                flowView.fiatAmount = preview.instant_received_amount ?: "0"
            }
        } else {

            this.requireView().findViewById<ImageView>(R.id.selected_indicator).imageTintList =
                ColorStateList.valueOf(Color.WHITE)

            this.requireView().findViewById<ImageView>(R.id.euro_token_selected_indicator).imageTintList =
                ColorStateList.valueOf(requireContext().getColorCompat(R.color.greenyBlue))

            val flowView = findSellFlowView()
            if (flowView != null) {
                this.requireView().findViewById<TextView>(R.id.crypto_amount).text =
                    formatCurrency(preview.received_amount.toDouble(), flowView.currency).toString()

                flowView.fiatAmount = preview.received_amount
            }
        }

        val flowView = findSellFlowView()
        // When the card is chosen but no card is stored, the button label asks for a card,
        // matching confirmOffer, which then opens card entry.
        if (type == 0 && flowView?.cardTokenSource == null) {
            button.text = getString(R.string.enter_payment_card)
        }else{
            button.text = getString(R.string.buy_now)
        }

        // Assigned last, so the amount updates above run before confirmOffer can see the new
        // method.
        selectedMethod = type
    }
}
