/*
 * Shows the confirmation screen for sending or withdrawing currency. It reads the transfer details
 * from a SendCallbacks host found up the fragment tree, and fetches a conversion quote to show the
 * euro equivalent and the fee. When the button is pressed, it submits the transfer through the
 * payment API. onViewCreated must run first, because it stores a new random session id in the
 * host's source, and both submit paths send that id as sessionID. A normal transfer dismisses the
 * host and a withdrawal refreshes it, while failures re-enable the button and are routed to
 * showError, showConfirmation or ApiErrorHandler.
 */
package com.dranetor.app.ui.send

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.error.ApiErrorHandler
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.exchange.FeeExplanationDialog
import com.dranetor.app.ui.exchange.FeeItem
import com.dranetor.app.util.disable
import com.dranetor.app.util.enable
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.toFixed
import retrofit2.HttpException
import timber.log.Timber
import java.io.IOException
import java.util.UUID

class SendConfirmationFragment : CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_send_confirmation

    /**
     * Looks for the send callbacks among the parent fragments,
     * falling back to the activity or the context.
     */
    private fun findCallbacks(): SendCallbacks? {
        var fragment = parentFragment
        // Walks up the parent fragments. Once no ancestor is left, it falls back to
        // the activity and then the context, and returns null when neither implements
        // SendCallbacks.
        while (fragment !is SendCallbacks) {
            if (fragment == null) {
                return activity as? SendCallbacks ?: context as? SendCallbacks
            }
            fragment = fragment.parentFragment
        }
        return fragment
    }

    /**
     * Sends the transfer to the entered address.
     */
    private fun makeTransfer() = launchSafe {
        val callbacks = findCallbacks()
            ?: return@launchSafe
        try {
            // Sends the session id set in onViewCreated as sessionID. The currency is asserted
            // non-null here; onViewCreated returns before wiring the button when it is null.
            ElipayApi.payment.makeTransfer(
                sessionID = callbacks.source,
                amount = callbacks.recipient,
                currency = callbacks.currency!!.id,
                address = callbacks.address
            )
            // Runs only when the request returns without throwing, so the host is not closed on
            // failure.
            callbacks.dismiss()
        } catch (e: Exception) {
            // Calls enable on the button so a failed attempt can be retried after the click
            // handler made it unclickable.
            val buyButton = requireView().findViewById<Button>(R.id.buy_button)
            buyButton.enable()
            // An HTTP error whose body parses into an error response is shown and ends here. If
            // the body yields null, the error falls through and, since it is not an IOException,
            // reaches ApiErrorHandler.
            if (e is HttpException) {
                val errorMessage = e.errorResponse()
                Timber.e(errorMessage.toString())
                if (errorMessage != null) {
                    callbacks.showError(errorMessage)
                    return@launchSafe
                }
            }
            // Network failures get a dedicated connection-error screen instead of the generic
            // handler.
            if (e is IOException) {
                val text = getString(R.string.connection_issue)
                val subText = getString(R.string.check_connection)
                callbacks.showConfirmation(text,
                    subText,
                    R.drawable.ic_connection_error)
            } else ApiErrorHandler.handleErrors(e, this)
        }
    }
    
    /**
     * Sends the same transfer request as makeTransfer, but for the withdrawal case. It disables
     * the button before looking up the host and calls refresh instead of dismiss on success. Its
     * error handling matches makeTransfer step for step.
     */
    private fun sendWithdrawMail() = launchSafe {
        val buyButton = requireView().findViewById<Button>(R.id.buy_button)
        buyButton.disable()
        val callbacks = findCallbacks()
            ?: return@launchSafe
        try {
            ElipayApi.payment.makeTransfer(
                sessionID = callbacks.source,
                amount = callbacks.recipient,
                currency = callbacks.currency!!.id,
                address = callbacks.address
            )
            callbacks.refresh()
        } catch (e: Exception) {
            val buyButton = requireView().findViewById<Button>(R.id.buy_button)
            buyButton.enable()
            if (e is HttpException) {
                val errorMessage = e.errorResponse()
                Timber.e(errorMessage.toString())
                if (errorMessage != null) {
                    callbacks.showError(errorMessage)
                    return@launchSafe
                }
            }
            if (e is IOException) {
                val text = getString(R.string.connection_issue)
                val subText = getString(R.string.check_connection)
                callbacks.showConfirmation(text,
                    subText,
                    R.drawable.ic_connection_error)
            } else ApiErrorHandler.handleErrors(e, this)
        }
        
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Information page: User reviews transfer details and fees, and confirms
        // before the transfer is started
        
        
        
        val callbacks = findCallbacks()
            ?: return
        
        // Ensure we have required data
        val currency =callbacks.currency ?: return
        val amount = callbacks.recipient
        val sourceAddress = callbacks.address
        
        
        // A new random id is generated on each view creation. Both submit paths read it as
        // sessionID, so it has to be set before the button listener below can fire.
        callbacks.source = UUID.randomUUID().toString()
        // Withdrawals only change the title and button labels; the quote and fee display below are
        // shared with normal transfers.
        if(callbacks.isWithdrawal==true){
            requireView().findViewById<TextView>(R.id.title_text).setText(getString(R.string.you_will_withdraw))
            requireView().findViewById<Button>(R.id.buy_button).setText(getString(R.string.withdraw_now))
        }

        // Setup select title
        requireView().findViewById<TextView>(R.id.select_title).text =
            getString(R.string.from_your_currency_wallet, callbacks.currency?.name)

        // Move the title below the status bar
        val titleView = requireView().findViewById<View>(R.id.title_text)
        // Adds the status bar height to the margin defined in the layout rather than replacing it.
        val layoutParams = titleView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin += requireActivity().getStatusBarHeight()
        titleView.layoutParams = layoutParams


        // Setup currency display
        requireView().findViewById<TextView>(R.id.currency_name).text = currency.name
        requireView().findViewById<TextView>(R.id.crypto_value).text =
            formatCurrency(amount.toDouble(), currency).toString()
        requireView().findViewById<AppCompatTextView>(R.id.address_text).text = sourceAddress

        // The quote is fetched asynchronously, so the amount and fee texts keep their layout
        // values until it returns.
        launchSafe{
            val transferRes = ElipayApi.exchange.convertTransfer(currency=currency.id,
                amount=amount, address=sourceAddress)
            // The rate is euro equivalent per received unit. For example, an equivalent of 50 and
            // a received amount of 0.001 give a rate of 50000. A fee of 0.0001 then converts to 5,
            // and the total comes to 55.
            val rate = transferRes.withdraw_equivalent_amount.toDouble() /transferRes.withdraw_received_amount.toDouble()
            val fee = transferRes.withdraw_fee_amount.toDouble() * rate
            val totalEuro = fee + transferRes.withdraw_equivalent_amount.toDouble()

            callbacks.amountText = formatMoney(totalEuro)
            // A euro currency needs no separate euro line, so both fields are cleared. Otherwise
            // the equivalent is stored in reference and shown, and the fee-inclusive total goes in
            // charging_value.
            if (currency?.display_name == "EUR"){
                requireView().findViewById<TextView>(R.id.euro_amount).text = ""
                requireView().findViewById<TextView>(R.id.charging_value).text = ""
            }else{
                callbacks.reference = transferRes.withdraw_equivalent_amount.toDouble().toString()
                requireView().findViewById<TextView>(R.id.euro_amount).text = formatMoney(callbacks.reference.toDouble())
                requireView().findViewById<TextView>(R.id.charging_value).text = callbacks.amountText
            }
            requireView().findViewById<TextView>(R.id.crypto_amount).text = formatCurrency(transferRes.withdraw_received_amount.toDouble(), currency, "-").toString()
            // The branch depends on the host's amount, not on the quoted fee. A zero or negative
            // amount shows the zero-fee text and the internal transaction explanation.
            if(callbacks.amount>0) {
                // The fee is fixed to eight places, then trailing zeros, a trailing point and a
                // trailing comma are stripped. So 0.00010000 would show as 0.0001, followed by the
                // selected currency's display name.
                requireView().findViewById<TextView>(R.id.fee_amount)
                    .text =
                    getString(
                        R.string.dash_amount_fee, (transferRes.withdraw_fee_amount.toDouble().toFixed(8)
                            .trimEnd('0').trimEnd('.').trimEnd(',') + " "
                                + callbacks?.selectedCurrency?.display_name),
                    )

                requireView().findViewById<ImageView>(
                    R.id.payment_card_fee_info
                ).setOnClickListener {
                    // The dialog repeats the same trimmed fee string, so the text and the info
                    // popup stay consistent.
                    FeeExplanationDialog.newInstance(listOf(FeeItem(
                        name = getString(R.string.service_fee),
                        amount = transferRes.withdraw_fee_amount.toDouble().toFixed(8)
                            .trimEnd('0').trimEnd('.').trimEnd(',') + " "
                                + callbacks?.selectedCurrency?.display_name,
                        description = getString(R.string.external_transfer_fee_info)
                    ))).show(parentFragmentManager, null)
                }
            }else{
                requireView().findViewById<TextView>(R.id.fee_amount)
                    .text =
                    getString(
                        R.string.zero_fee,
                    )
                requireView().findViewById<ImageView>(
                    R.id.payment_card_fee_info
                ).setOnClickListener {
                    FeeExplanationDialog.newInstance(listOf(FeeItem(
                        name = getString(R.string.no_transaction_fee),
                        amount = "",
                        description = getString(R.string.internal_transaction_info)
                    ))).show(parentFragmentManager, null)
                }
            }
        }
        
        
        
        // Setup buy button - click to confirm transfer
        requireView().findViewById<Button>(R.id.buy_button).setOnClickListener {
            // Setting isClickable false blocks further taps while the request runs. Only the
            // failure paths turn the button back on.
            if (callbacks.isWithdrawal == true){
                val button = requireView().findViewById<Button>(R.id.buy_button)
                button.isClickable = false
                sendWithdrawMail()
            }else{
                val button = requireView().findViewById<Button>(R.id.buy_button)
                button.isClickable = false
                makeTransfer()
            }
        }
        
        
    }

    /**
     * Only delegates to the base class. No view references are kept in fields here, so nothing
     * needs releasing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
