/*
 * Shows the confirmation step of a card deposit: the amount, fee and total taken from the hosting
 * CardDepositView, and either the chosen card or a prompt to add one. Pressing buy calls
 * sendRequest, which disables the button, runs submitCard against the deposit API, then re-enables
 * it. submitCard sends either a tokenized or a raw card under the host's requestId and passes the
 * response to showDepositResult, which opens 3-D Secure or the processing screen. Failures end in
 * depositFailed on the host, except raw-card validation errors, which route back to card or
 * cardholder entry.
 */
package com.dranetor.app.ui.deposit.card

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.deposit.CardDepositResponse
import com.dranetor.app.api.error.ApiErrorHandler
import com.dranetor.app.api.error.ApiErrorType
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.exchange.CardTokenInformation
import com.dranetor.app.ui.exchange.FeeExplanationDialog
import com.dranetor.app.ui.exchange.FeeItem
import com.dranetor.app.ui.exchange.RawCardInformation
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.contains
import com.dranetor.app.util.disable
import com.dranetor.app.util.enable
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hide
import com.dranetor.app.util.hideSoftKeyboard
import com.dranetor.app.util.roundTo
import kotlinx.coroutines.launch
import retrofit2.HttpException
import timber.log.Timber
import java.util.UUID

class CardDepositConfirmationFragment : CoroutineAwareFragment() {

	private val layoutRes = R.layout.fragment_confirm_card_deposit

	override val layoutId: Int? = layoutRes

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		hideSoftKeyboard()

		// Without a CardDepositView parent nothing is filled in and the buy button gets no
		// handler.
		val host = findParent<CardDepositView>() ?: return
		view.findViewById<TextView>(R.id.title_text).apply {
			val params = layoutParams as ViewGroup.MarginLayoutParams
			// Adds the status bar height to the margin from the layout so the title sits below the
			// status bar.
			params.topMargin += requireActivity().getStatusBarHeight()
			layoutParams = params
		}

		view.findViewById<TextView>(R.id.euro_amount).text = formatMoney(host.amountText.toDouble())
		view.findViewById<TextView>(R.id.payment_card_fee_amount).text = getString(R.string.incl_amount_fee, formatMoney(host.amount))

		view.findViewById<ImageView>(R.id.payment_card_fee_info).setOnClickListener {
			FeeExplanationDialog.newInstance(
				listOf(
					FeeItem(
						getString(R.string.payment_card_service),
						formatMoney(host.amount),
						getString(R.string.card_fee_info)
					)
				)
			).show(childFragmentManager, null)
		}
		// Total is the entered amount plus host.amount rounded to two places, e.g. "100" and 1.456
		// give 100 + 1.46 = 101.46.
		view.findViewById<TextView>(R.id.payment_card_amount).text = formatMoney(host.amountText.toDouble() + roundTo(host.amount, 2))

		launchSafe {
			when (val card = host.cardInformation) {
				// With no card yet, the buy button becomes an add-card action that opens
				// tokenization instead of submitting.
				null -> {
					requireView().findViewById<ImageView>(R.id.card_icon).hide()
					requireView().findViewById<Button>(R.id.buy_button).apply {
						text = getString(R.string.add_payment_card)
					}
					requireView().findViewById<Button>(R.id.buy_button).setOnClickListener {
						host.showCardTokenizationScreen()
					}
				}
				else -> {
					val cardType = card.getCardType()
					// An unrecognised card type passes resource 0, which leaves the icon empty.
					requireView().findViewById<ImageView>(R.id.card_icon).setImageResource(cardType?.icon ?: 0)
					requireView().findViewById<TextView>(R.id.payment_card_number).text = "•••• ${card.getCardToken()}"

					requireView().findViewById<Button>(R.id.buy_button).setOnClickListener { sendRequest() }
				}
			}
		}
	}

	/**
	 * Runs in the fragment's coroutine scope; any exception from submitCard is caught by
	 * runCatching and handled in getOrElse.
	 */
	private fun sendRequest() = launch {
		requireView().findViewById<Button>(R.id.buy_button).disable()
		val host = findParent<CreditCardDepositActivity>() ?: return@launch
		kotlin.runCatching {
			requireView().findViewById<Button>(R.id.buy_button).isClickable = false
			submitCard(host)
		}.also {
			// Runs on success and failure alike, so the button is usable again before any error
			// screen is chosen.
			requireView().findViewById<Button>(R.id.buy_button).enable()
		}.getOrElse {
			val error = if (it is HttpException) {
				val errorResponse = it.errorResponse().also { response -> Timber.e(response.toString()) }
				if (errorResponse?.type == ApiErrorType.GENERAL_VALIDATION_ERROR && errorResponse.message == "Invalid ReservationReferenceID") {
					// An invalid reservation reference is handled like a processing deposit
					host.showProcessing()
					return@getOrElse
				} else errorResponse
			} else null

			// Any other failure gets a fresh request id, so the next submit goes out under a new id;
			// a deposit still processing keeps its id for the capture retries.
			host.requestId = UUID.randomUUID().toString()
			// Passes the parsed error body when one could be read, otherwise reports a generic
			// failure.
			if (error != null) host.depositFailed(error)
			else host.depositFailed()
		}
	}

	/**
	 * Exceptions are not caught here except for raw-card validation errors, so sendRequest decides
	 * failure handling; a cardInformation of any other kind, including null, sends nothing and
	 * returns normally.
	 */
	private suspend fun submitCard(host: CreditCardDepositActivity) {
		val api = ElipayApi.deposit

		when (val cardInformation = host.cardInformation) {
			is CardTokenInformation -> {
				val depositResult = api.creditCardDeposit(
					GlobalStorage.keyPart,
					host.amountText,
					cardInformation.cardToken2.id,
					host.requestId,
					cardHolderEmail = AppPrefs.email,
					statementText = "Elly deposit",
					statementDescription = "Elly deposit"
				)

				showDepositResult(host, depositResult)
			}
			is RawCardInformation -> {
				try {
					val depositResult = api.creditCardDepositRaw(
						GlobalStorage.keyPart,
						host.amountText,
						cardInformation.cardNumber,
						cardInformation.expDate,
						cardInformation.cvv,
						"${cardInformation.firstName} ${cardInformation.lastName}",
						host.requestId,
						cardHolderEmail = AppPrefs.email,
						statementText = "Elly deposit",
						statementDescription = "Elly deposit",
					)

					showDepositResult(host, depositResult)
				} catch (e: HttpException) {
					// Was the exception caused by validation errors?
					val error = e.errorResponse() ?: throw e

					when (error.type) {
						ApiErrorType.VALIDATION_ERROR -> {
							// Forward the validation errors to the host
							host.validationErrors = ApiErrorHandler.getValidationError(error)
							// If any returned error names a card field, card entry is reopened
							// with the entered data; otherwise only cardholder details are asked
							// for again.
							if (host.validationErrors.contains(CardFieldErrorFilter::isCardFieldError)) {
								host.showCardTokenizationScreen(cardInformation)
							} else
								host.showAddCardHolderInfo(cardInformation)
						}
						else -> throw e
					}
				}
			}
		}
	}

	/**
	 * A present auth_url means the issuer needs 3-D Secure; without it the deposit goes straight
	 * to processing.
	 */
	private fun showDepositResult(host: CreditCardDepositActivity, depositResult: CardDepositResponse) {
		depositResult.urls.auth_url?.let { host.show3DSecure(depositResult.urls) }
			?: run { host.showProcessing() }
	}
}
