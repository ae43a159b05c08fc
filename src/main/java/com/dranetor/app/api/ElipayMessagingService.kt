/*
 * Handles Firebase push messages and token refreshes, acting only while GlobalStorage holds a
 * session token. For "deposit_completed" and exchange codes it fetches the referenced transaction
 * from ElipayApi, and for exchanges also its offer, then writes them as Gson JSON into PrefsStore.
 * It then stores the message code under "pendingNotification" and sends a local MESSAGE_RECEIVED
 * broadcast so listeners can read the stored data. Any other code skips the fetch but is still
 * stored and broadcast.
 */
package com.dranetor.app.api

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dranetor.app.api.exchange.ExchangeOffer
import com.dranetor.app.api.transaction.Transaction
import com.dranetor.app.util.PrefsStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import timber.log.Timber
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch

class ElipayMessagingService: FirebaseMessagingService(), CoroutineScope {
    /**
     * Every launch in this class starts on the main dispatcher.
     */
    override val coroutineContext: MainCoroutineDispatcher = Dispatchers.Main

    companion object {
        /**
         * Action of the extra-free local broadcast; receivers must read the details from
         * PrefsStore.
         */
        const val MESSAGE_RECEIVED = "com.dranetor.app.messageReceived"
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Timber.d("Notification received: ${message.data["code"]}")

        // With no session token the message is dropped: nothing is stored and nothing is
        // broadcast.
        if(GlobalStorage.token != null) {
            // An exception from an API call or from toInt() is only logged and skips the storing
            // and broadcast below.
            launch(CoroutineExceptionHandler { _, e -> Timber.e(e) }) {
                // A missing transaction_id ends the launch like an empty result, and a non-numeric
                // one throws from toInt().
                if (message.data["code"] == "deposit_completed") {
                    // Only the first returned transaction is used; an empty list returns from the
                    // launch.
                    ElipayApi.transaction.getTransaction(
                        id = message.data["transaction_id"]?.toInt() ?: return@launch
                    ).firstOrNull()?.let { transaction ->
                        PrefsStore.putString(
                            this@ElipayMessagingService,
                            "pendingNotificationData",
                            Gson().toJson(transaction, object : TypeToken<Transaction>() {}.type)
                        )
                    } ?: return@launch
                } else if (message.data["code"] == "exchange_purchased" || message.data["code"] == "exchange_sold") {
                    // Both the transaction and its exchange offer must resolve before anything is stored
                    ElipayApi.transaction.getTransaction(
                        id = message.data["transaction_id"]?.toInt() ?: return@launch
                    ).firstOrNull()?.let { transaction ->
                        transaction.connection?.let { connection ->
                            ElipayApi.exchange.exchangeDetails(connection)?.let { exchange ->
                                PrefsStore.putString(
                                    this@ElipayMessagingService,
                                    "pendingNotificationData",
                                    Gson().toJson(transaction, object : TypeToken<Transaction>() {}.type)
                                )
                                // A null exchange makes the connection let yield null, so the
                                // elvis below returns from the launch as well.
                                PrefsStore.putString(
                                    this@ElipayMessagingService,
                                    "exchangeData",
                                    Gson().toJson(exchange, object : TypeToken<ExchangeOffer>() {}.type)
                                )
                            }
                        } ?: return@launch
                    } ?: return@launch
                }

                // Runs after any payload keys are written; unknown codes reach here directly with
                // no payload.
                PrefsStore.putString(
                    this@ElipayMessagingService,
                    "pendingNotification", message.data["code"]
                )
                LocalBroadcastManager.getInstance(this@ElipayMessagingService).sendBroadcast(
                    Intent(
                        MESSAGE_RECEIVED
                    )
                )
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Kept even without a session, but registration with the backend happens here only when a
        // session token exists.
        GlobalStorage.firebaseMessageToken = token

        if(GlobalStorage.token != null) {
            launch {
                try {
                    ElipayApi.messaging.registerDevice(token)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }
}
