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
import com.dranetor.app.util.formatAmount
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
     * Id of the last previewed offer. It stays empty until updateFeeValues succeeds and is
     * replaced on every refresh.
     */
    private var offerId: String = ""

    /**
     * HTTP failures show the server's error body, I/O failures are reported as a connection
     * problem, and anything else shows a generic error.
     */
    override val errorHandler: (e: Exception) -> Unit = { e ->
        Timber.e(e)
        when {
            e is HttpException -> {
                val errResponse = e.errorResponse()
                Timber.d(e.toString())
                findClosest<ExchangeView>()?.showError(errResponse)
            }
            e is IOException -> {
                findClosest<ExchangeView>()
                        ?.showSummary(getString(R.string.connection_issue), getString(R.string.check_connection),
                                R.drawable.ic_connection_error)
            }
            else -> {
                findClosest<ExchangeView>()?.showError()
            }
        }
    }

    override fun onResume() {
        safeRun {
            updateFeeValues()
            launchTimedTask(15000L, ::updateFeeValues)
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val titleLayoutParams = view.findViewById<TextView>(R.id.title_text)
                .layoutParams as ViewGroup.MarginLayoutParams
        // Adds to the inflated margin rather than setting it, so this relies on fresh layout
        // params each time the view is created.
        titleLayoutParams.topMargin += getStatusBarHeight(requireActivity())
        view.findViewById<TextView>(R.id.title_text).layoutParams = titleLayoutParams
        val headerLayoutParams = view.findViewById<View>(R.id.header_bg)
                .layoutParams as ViewGroup.MarginLayoutParams
        headerLayoutParams.height += getStatusBarHeight(requireActivity())
        view.findViewById<View>(R.id.header_bg).layoutParams = headerLayoutParams
        safeRun {
            updateFeeValues()
            launchTimedTask(15000L, ::updateFeeValues)
        }
        view.findViewById<Button>(R.id.sell_button).setOnClickListener {
            confirmSell()
        }
    }

    fun confirmSell(): Job = safeRun {
        val sellButton = requireView().findViewById<Button>(R.id.sell_button)
        // Disabled before the request so repeated taps cannot confirm the offer twice. Nothing in
        // this method makes it clickable again, even on early return or error.
        sellButton.isClickable = false
        val exchangeView = findClosest<ExchangeView>() ?: return@safeRun
        // Confirms whichever offer the most recent preview stored, not necessarily the figures the
        // user first saw.
        ElipayApi.exchange.confirmOffer(offerId)
        exchangeView.hideLoading()
    }


    suspend fun updateFeeValues() {
        // Outside an ExchangeView nothing is previewed and offerId keeps its previous value.
        val exchangeView = findClosest<ExchangeView>() ?: return
        val amount = exchangeView.getToCurrency()
        val currency = exchangeView.getBalance().requireCurrency()
        val offer = ElipayApi.exchange.previewOffer(currency.id, 10, amount)
        offerId = offer.offer_id.toString()
        requireView().findViewById<TextView>(R.id.select_title).text =
                getString(R.string.from_your_wallet_cash, currency.name)
        requireView().findViewById<TextView>(R.id.currency_name).text =
                "EURO TOKEN"

        requireView().findViewById<TextView>(R.id.crypto_value).text =
                amount
                        .toDouble()
                        .formatMoney(currency, "-")
        requireView().findViewById<TextView>(R.id.charging_value).text =
                offer.amount_to.toDouble().formatAmount()
        exchangeView.showInfo(offer.received_amount)
        requireView().findViewById<TextView>(R.id.received_amount).text =
                offer.received_amount.toDouble().formatAmount()
        requireView().findViewById<TextView>(R.id.fee_amount).text =
                getString(R.string.incl_amount_fee, offer.fee_amount.toDouble().formatAmount())
        // Replaced on each refresh so the dialog shows the fee of the latest offer.
        requireView().findViewById<ImageView>(R.id.payment_card_fee_info)
                .setOnClickListener(FeeInfoClickListener(this, offer))
    }

    /**
     * Captures the offer at refresh time; later refreshes install a new listener rather than
     * mutating this one.
     */
    private class FeeInfoClickListener(private val fragment: PreviewSellFragment,
                                       private val offer: ExchangeOffer) : View.OnClickListener {
        override fun onClick(v: View?) {
            val items =
                    listOf(FeeItem(
                            fragment.getString(R.string.exchange_service),
                            offer.fee_amount.toDouble().formatAmount(),
                            fragment.getString(R.string.exchange_fee_info)))
            FeeExplanationDialog.newInstance(items).show(fragment.parentFragmentManager, null)
        }
    }

}
