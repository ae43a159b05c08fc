/*
 * Submits a card deposit once the fragment resumes and keeps retrying while the server reports it
 * as still in progress. onResume finds the nearest CardDepositView among the parent fragments, the
 * activity or the context. It then launches a coroutine that reads the card, amount and requestId
 * from it and calls the token or raw-card endpoint depending on the card type. A success response,
 * or an error code saying the transaction already finished, leads to showDepositSuccess; retryable
 * codes wait and loop; anything else leads to showError. Nothing is sent when no CardDepositView
 * is found.
 */
package com.dranetor.app.ui.deposit.card

import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.error.ErrorResponse
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.exchange.CardTokenInformation
import com.dranetor.app.ui.exchange.RawCardInformation
import com.dranetor.app.util.AppPrefs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException
import timber.log.Timber

class CaptureProcessingFragment : CoroutineAwareFragment() {

    override val layoutId: Int? = R.layout.fragment_capture_processing

    override fun onResume() {
        super.onResume()

        // Walk up the parent fragments, falling back to the activity or the context
        var fragment: Fragment? = parentFragment
        var found: Any? = fragment
        // If the direct parent already implements CardDepositView the loop body never runs; with
        // no parent at all, the first pass drops straight to the activity/context fallback.
        while (found !is CardDepositView) {
            fragment = fragment?.parentFragment
            found = fragment
            if (found !is CardDepositView && fragment?.parentFragment == null) {
                found = activity as? CardDepositView ?: context as? CardDepositView
                break
            }
        }
        // Null only when neither the fragment chain nor the activity or context implements the
        // interface, in which case no request is made.
        val listener = found as? CardDepositView
        listener?.let {
            launch {
                // Retries while the deposit is still being processed, waiting longer each time
                for (i in 1..18) {
                    try {
                        // Every attempt sends the same requestId as referenceID, so repeats
                        // refer to one reservation.
                        when (val cardInfo = it.cardInformation) {
                            is CardTokenInformation -> {
                                ElipayApi.deposit.creditCardDeposit(
                                    pcHeader = GlobalStorage.keyPart,
                                    amount = it.amountText,
                                    tokenReferenceID = cardInfo.cardToken2.id,
                                    referenceID = it.requestId,
                                    cardHolderEmail = AppPrefs.email,
                                    statementText = "Elly deposit",
                                    statementDescription = "Elly deposit"
                                )
                            }
                            is RawCardInformation -> {
                                ElipayApi.deposit.creditCardDepositRaw(
                                    pcHeader = GlobalStorage.keyPart,
                                    amount = it.amountText,
                                    cardNumber = cardInfo.cardNumber,
                                    cardExpDate = cardInfo.expDate,
                                    cardSecurityCode = cardInfo.cvv,
                                    cardHolderName = "${cardInfo.firstName} ${cardInfo.lastName}",
                                    referenceID = it.requestId,
                                    cardHolderEmail = AppPrefs.email,
                                    statementText = "Elly deposit",
                                    statementDescription = "Elly deposit"
                                )
                            }
                            // No card: nothing was sent, so this ends in the error screen below.
                            else -> throw IllegalStateException("No card information to capture with")
                        }
                        it.showDepositSuccess()
                        return@launch
                    } catch (e: CancellationException) {
                        // Coroutine cancellation, for example when the fragment's scope ends, is
                        // caught ahead of the general handler so it exits quietly; without this
                        // the general catch would call showError.
                        Timber.e(e)
                        return@launch
                    } catch (e: Exception) {
                        if (e is HttpException) {
                            val errResp = e.errorResponse()
                            Timber.d(errResp.toString())
                            if (errResp != null) {
                                // The server reports that an attempt with this requestId already
                                // completed, so this counts as success rather than an error.
                                if (errResp.code == "depositTransactionFinishedSuccess") {
                                    it.showDepositSuccess()
                                    return@launch
                                }
                                // Only these three responses are retried; any other HTTP error, an
                                // error body that cannot be read as ErrorResponse, or a non-HTTP
                                // exception falls through to showError(null).
                                if (errResp.code == "depositTransactionProcessingLocked"
                                    || errResp.code == "depositTransactionWaiting3Capture"
                                    || errResp.message == "Invalid ReservationReferenceID"
                                ) {
                                    // Wait grows linearly: 1 s after the first attempt, 2 s after
                                    // the second, up to 18 s after the last, so at most 171 s of
                                    // waiting in total before the timeout error.
                                    delay(1000 * i.toLong())
                                    continue
                                }
                            }
                        }
                        Timber.e(e)
                        it.showError(null)
                        return@launch
                    }
                }
                // Reached only after the 18th attempt also got a retryable response; the timeout
                // is reported with code captureProcessingTimeOut and the localized capture_timeout
                // message.
                it.showError(
                    response = ErrorResponse(
                        null,
                        "captureProcessingTimeOut", getString(R.string.capture_timeout), null
                    )
                )
            }
        }
    }
}
