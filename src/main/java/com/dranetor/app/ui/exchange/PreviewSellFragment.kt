/*
 * Shows a preview of selling from the wallet and lets the user confirm it. On view creation and on
 * resume, updateFeeValues asks ElipayApi for an offer preview, fills the price, fee and
 * received-amount views, and stores the offer id in offerId. confirmSell later sends that stored
 * id, so a confirm only goes through after a preview has succeeded. Request failures go to
 * errorHandler, which picks an ExchangeView screen by exception type.
 */
package com.dranetor.app.ui.exchange

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.api.exchange.ExchangeOffer
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.launchTimedTask
import java.io.IOException
import kotlinx.coroutines.Job
import retrofit2.HttpException
import timber.log.Timber

class PreviewSellFragment : CoroutineAwareFragment() {

    override val layoutId = R.layout.fragment_sell_preview

    /**
     * Written only by updateFeeValues. It stays empty until the first preview returns, and
     * confirmSell refuses to confirm while it is empty.
     */
    private var offerId: String = ""

    /**
     * Each branch uses a null-safe call on findParent, so nothing is shown when the fragment has
     * no ExchangeView parent.
     */
    override val errorHandler: (e: Exception) -> Unit = { e ->
        Timber.e(e)
        when {
            e is HttpException -> {
                // HTTP failures carry a server error body, which errorResponse parses for
                // showError.
                val errResponse = e.errorResponse()
                Timber.d(e.toString())
                findParent<ExchangeView>()?.showError(errResponse)
            }
            e is IOException -> {
                // A network IOException gets the connection summary screen with its own icon
                // instead of the generic error.
                findParent<ExchangeView>()
                        ?.showSummary(getString(R.string.connection_issue), getString(R.string.check_connection),
                                R.drawable.ic_connection_error)
            }
            else -> {
                findParent<ExchangeView>()?.showError()
            }
        }
    }

    override fun onResume() {
        // Loads the preview at once, then passes updateFeeValues to launchTimedTask with 15000 ms.
        launchSafe {
            updateFeeValues()
            launchTimedTask(15000L, ::updateFeeValues)
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The title margin and the header background height both grow by the status bar height so
        // the content sits below the bar. Reassigning layoutParams makes each view apply the
        // changed value.
        val titleLayoutParams = view.findViewById<TextView>(R.id.title_text)
                .layoutParams as ViewGroup.MarginLayoutParams
        titleLayoutParams.topMargin += requireActivity().getStatusBarHeight()
        view.findViewById<TextView>(R.id.title_text).layoutParams = titleLayoutParams
        val headerLayoutParams = view.findViewById<View>(R.id.header_bg)
                .layoutParams as ViewGroup.MarginLayoutParams
        headerLayoutParams.height += requireActivity().getStatusBarHeight()
        view.findViewById<View>(R.id.header_bg).layoutParams = headerLayoutParams
        launchSafe {
            updateFeeValues()
            launchTimedTask(15000L, ::updateFeeValues)
        }
        view.findViewById<Button>(R.id.sell_button).setOnClickListener {
            confirmSell()
        }
    }

    fun confirmSell(): Job = launchSafe {
        val sellButton = requireView().findViewById<Button>(R.id.sell_button)
        // Disabled before the request so repeated taps cannot confirm the offer twice. It is made
        // clickable again on early return; an error leaves for the error screen, and coming back
        // rebuilds this view.
        sellButton.isClickable = false
        val exchangeView = findParent<ExchangeView>()
        if (exchangeView == null || offerId.isEmpty()) {
            sellButton.isClickable = true
            return@launchSafe
        }
        // If confirmOffer throws, the block ends here, so showSuccess runs only after the server
        // accepts the offer.
        ElipayApi.exchange.confirmOffer(offerId)
        exchangeView.showSuccess()
    }


    suspend fun updateFeeValues() {
        // Without an ExchangeView parent there is no amount or balance to preview, so the method
        // returns without a request.
        val exchangeView = findParent<ExchangeView>() ?: return
        val amount = exchangeView.toCurrency
        val currency = exchangeView.balance.requireCurrency()
        val offer = ElipayApi.exchange.previewOffer(currency.id, 10, amount)
        // Set before any view is touched, so a later confirmSell uses the newest previewed offer.
        offerId = offer.offer_id.toString()
        requireView().findViewById<TextView>(R.id.select_title).text =
                getString(R.string.from_your_wallet_cash, currency.name)
        requireView().findViewById<TextView>(R.id.currency_name).text =
                "EURO TOKEN"

        requireView().findViewById<TextView>(R.id.crypto_value).text =
                formatCurrency(amount.toDouble(), currency, "-")
        requireView().findViewById<TextView>(R.id.charging_value).text =
                formatMoney(offer.amount_to.toDouble())
        exchangeView.showInfo(offer.received_amount)
        requireView().findViewById<TextView>(R.id.received_amount).text =
                formatMoney(offer.received_amount.toDouble())
        requireView().findViewById<TextView>(R.id.fee_amount).text =
                getString(R.string.incl_amount_fee, formatMoney(offer.fee_amount.toDouble()))
        // The listener is replaced on each refresh, so the fee dialog shows the fee of the latest
        // offer.
        requireView().findViewById<ImageView>(R.id.payment_card_fee_info)
                .setOnClickListener(FeeInfoClickListener(this, offer))
    }

    /**
     * Builds a single fee line from the captured offer and shows it through the fragment's parent
     * fragment manager.
     */
    private class FeeInfoClickListener(private val fragment: PreviewSellFragment,
                                       private val offer: ExchangeOffer) : View.OnClickListener {
        override fun onClick(v: View?) {
            val items =
                    listOf(FeeItem(
                            fragment.getString(R.string.exchange_service),
                            formatMoney(offer.fee_amount.toDouble()),
                            fragment.getString(R.string.exchange_fee_info)))
            FeeExplanationDialog.newInstance(items).show(fragment.parentFragmentManager, null)
        }
    }

}
