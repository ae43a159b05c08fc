/*
 * Confirms a buy offer when the screen resumes, using the SellFlowView found among parent
 * fragments, then the activity, then the context. That view supplies the offer id, card number and
 * card source, and it receives the success or error outcome. The confirm call is retried up to 18
 * times while the server reports the transaction as pending, waiting longer after each such reply.
 * Any other outcome ends the attempt at once.
 */
package com.dranetor.app.ui.exchange

import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.error.ErrorResponse
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.util.AppPrefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.CancellationException

class CaptureProcessingBuyFragment : CoroutineAwareFragment() {
    override val layoutId: Int = R.layout.fragment_capture_processing

    override fun onResume() {
        super.onResume()
        // If no SellFlowView is found, nothing is launched and the screen shows no outcome.
        val sellFlowView = findSellFlowView()
        if (sellFlowView != null) {
            launch {

            // The card source is read once, so every attempt uses the same value; if it is neither
            // type, each pass does nothing and the loop ends quickly in the timeout error.
            val cardToken2Information = sellFlowView.cardTokenSource
                // This counts attempts, not elapsed time: with the growing delays, pending replies
                // can wait 1+2+…+18 = 171 seconds in total.
                val timeOutInSeconds = 18
                for (i in 1..timeOutInSeconds) {
                Timber.v("loop iteration: $i")
                try {
                if(cardToken2Information is CardTokenInformation) {
                    ElipayApi.exchange.confirmOfferInstant(
                            GlobalStorage.keyPart,
                            sellFlowView.offerId,
                            cardToken2Information.cardToken2.id,
                            sellFlowView.cardNumber,
                            AppPrefs.email,
                            statementText = "Elly exchange",
                            statementDescription = "Elly exchange"

                    )
                    // Returning here keeps the timeout error below from being shown after a
                    // success.
                    sellFlowView.showSuccess()
                    return@launch
                }
                else if(cardToken2Information is RawCardInformation){
                    // The cardholder name is sent as first and last name joined by one space.
                    ElipayApi.exchange.confirmOfferInstantRaw(
                        GlobalStorage.keyPart,
                        sellFlowView.offerId,
                        cardToken2Information.cardNumber,
                        cardToken2Information.expDate,
                        cardToken2Information.cvv,
                        cardToken2Information.firstName + " " + cardToken2Information.lastName,
                        sellFlowView.cardNumber,
                        AppPrefs.email,
                        statementText = "Elly exchange",
                        statementDescription = "Elly exchange"

                    )
                    sellFlowView.showSuccess()
                    return@launch

                }
                }
                catch (e: CancellationException) {
                    // This is caught before the general handler, so a cancelled coroutine stops
                    // quietly instead of showing an error.
                    Timber.e(e)
                    return@launch
                } catch (e: Exception) {
                    if (e is HttpException) {
                        // When the error body can't be read, this falls through to the generic
                        // error handling below.
                        val response = e.errorResponse()
                        if (response != null) {
                            Timber.d(response.toString())
                            // A previous attempt may already have completed the deposit, so this
                            // reply counts as success.
                            if (response.code == "depositTransactionFinishedSuccess") {
                                sellFlowView.showSuccess()
                                return@launch
                            } else if (response.code == "depositTransactionProcessingLocked" ||
                                response.code == "depositTransactionWaiting3Capture" ||
                                response.message == "Invalid ReservationReferenceID"
                            ) {
                                // transaction still pending: wait longer on each attempt, then retry
                                delay(i * 1000L)
                                // For example, a pending reply on attempt 3 waits 3 seconds before
                                // attempt 4.
                                continue
                            }

                        }
                    }
                    // This is reached by every failure that is not success or pending, including
                    // HTTP errors with other codes.
                    Timber.e(e)
                    if (e is IOException) {
                        // The view is looked up again here rather than reusing the one found at
                        // resume.
                        findSellFlowView()?.showError(
                                getString(R.string.connection_issue),
                                getString(R.string.check_connection),
                                R.drawable.ic_connection_error
                        )
                        return@launch
                    }
                    // This shows the view's default error for any failure that is not an I/O
                    // error.
                    sellFlowView.showError()
                    return@launch
                }
                }
                // This is reached only when no attempt returned or hit a final error.
                sellFlowView.showError(
                    ErrorResponse(
                        null,
                        "captureProcessingTimeOut",
                        getString(R.string.capture_timeout),
                        null
                    )
                )
          }
        }

    }

    // walks up the parent fragments, then falls back to the activity and the context
    private fun findSellFlowView(): SellFlowView? {
        var fragment: Fragment? = parentFragment
        while (fragment != null) {
            if (fragment is SellFlowView) return fragment
            fragment = fragment.parentFragment
        }
        // An activity that implements SellFlowView is preferred over the context.
        return (activity as? SellFlowView) ?: (context as? SellFlowView)
    }
}
