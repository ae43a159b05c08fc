/*
 * Maps string codes to activities and starts them. The init block fills one list through register
 * and registerAll, and register rejects any code that is already present. handleIntent and
 * handleJson both turn their input into a Bundle and pass it to handleDeepLink. handleDeepLink
 * finds the entry, runs its optional suspending pre-launch handler, and starts the activity with
 * both bundles.
 */
package com.dranetor.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.ui.ResetPasswordActivity
import com.dranetor.app.ui.TransactionDetailsActivity
import com.dranetor.app.ui.kycNew.BookCallActivity
import com.dranetor.app.ui.kycNew.KycNewActivity
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.send.SendActivity
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object DeepLinkManager {

	/**
	 * Filled only during init, so lookups scan a fixed list in which each code appears once.
	 */
	private val deepLinks = arrayListOf<DeepLinkEntry>()

	init {
		// All three codes share one handler, and transaction_id arrives as a string. A missing
		// value throws, and so does a non-numeric one when toInt runs, before any activity starts.
		registerAll(arrayOf("deposit_completed", "exchange_purchased", "exchange_sold"), TransactionDetailsActivity::class.java) {
			val transactionId = checkNotNull(it?.getString("transaction_id")) { "Missing transaction id" }.toInt()
			val transaction = ElipayApi.transaction.getTransaction(id = transactionId)

			return@registerAll bundleOf(
					"transaction" to transaction.first(),
					"isNotification" to true
			)
		}

		register("reset_password", ResetPasswordActivity::class.java)
		register("claim_tokenback", MainActivity::class.java) {
			val paymentId = checkNotNull(it?.getString("payment_id")) { "Missing payment id" }
			val loyaltyStatus = ElipayApi.loyalty.getPaymentLoyaltyStatus(paymentId)
			return@register bundleOf(
					"fragment" to R.id.nav_loyalty,
					"loyaltyStatus" to loyaltyStatus
			)
		}
		registerAll(arrayOf("choose_currencies", "kyc_tier_2_success", "deposit"), MainActivity::class.java) {
			return@registerAll bundleOf("fragment" to R.id.nav_transactions)
		}

		registerAll(arrayOf("kyc_activation", "user_kyc_missing"), KycNewActivity::class.java)

		registerAll(arrayOf("locations", "kyc_tier_1_success", "kyc_tier_1_success_2", "kyc_tier_1_success_3"), MainActivity::class.java) {
			return@registerAll bundleOf("fragment" to R.id.nav_stores)
		}
		registerAll(arrayOf("kyc_tier_1_success_deposit"), MainActivity::class.java) {
			return@registerAll bundleOf("howto_popup" to true)
		}
		register("referral_complete_payment", MainActivity::class.java) {
			return@register bundleOf("fragment" to R.id.nav_loyalty)
		}
		register("phone_verification", BookCallActivity::class.java)

		register("referral_reminder", MainActivity::class.java) {
			return@register bundleOf(
					"fragment" to R.id.nav_loyalty,
					"referralPopup" to true
			)
		}

		register("withdraw_confirmation", SendActivity::class.java) {
			return@register bundleOf("fragment" to R.id.walletCurrencyFragment)
		}
	}

	suspend fun handleIntent(context: Context, code: String, intent: Intent): Boolean {
		return handleDeepLink(context, code, intent.extras)
	}

	suspend fun handleDeepLink(context: Context, code: String, extras: Bundle?): Boolean {
		// An unregistered code returns false and starts nothing.
		val deepLink = deepLinks.firstOrNull { it.code == code } ?: return false
		// The handler runs before startActivity, so an exception thrown here reaches the caller
		// and no activity is launched.
		val stateData = deepLink.preLaunch?.let { it(extras) }

		context.startActivity(Intent(context, deepLink.activityClass).also {
			if (extras != null)
				it.putExtras(extras)
			// Added after the incoming extras, so handler keys replace same-named ones, for
			// example an incoming "fragment" extra.
			if (stateData != null)
				it.putExtras(stateData)
		})
		return true
	}

	suspend fun handleJson(context: Context, code: String, data: JsonObject): Boolean {
		return handleDeepLink(context, code, Bundle().also {
			for((key, value) in data.entrySet()) {
				// Each value must be a JsonPrimitive, and any other JSON value fails the cast.
				// Numbers become strings, so 42 is stored as "42".
				it.putString(key, (value as JsonPrimitive).asString)
			}
		})
	}

	/*
	Registers deep link's pre-launch handler.
	If a registered handler returns a bundle, it is passed to target activity upon launch.
	 */
	fun register(code: String, activityClass: Class<out Activity>, preLaunch: (suspend (Bundle?) -> Bundle)? = null) {
		// Because init calls this, a repeated code there makes the object's initialization fail.
		if(deepLinks.any { it.code == code })
			throw IllegalStateException("Deep link for $code already registered")

		deepLinks += DeepLinkEntry(code, activityClass, preLaunch)
	}

	fun registerAll(codes: Array<String>, activityClass: Class<out Activity>, preLaunch: (suspend (Bundle?) -> Bundle)? = null) {
		// Every code in the array gets the same handler instance.
		codes.forEach { register(it, activityClass, preLaunch) }
	}
}
