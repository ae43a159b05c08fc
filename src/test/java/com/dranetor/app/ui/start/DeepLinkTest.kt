/*
 * Drives pushes, notification taps, payment links and Branch links through the app and checks
 * where each one lands. Each test logs in a fresh backend user through TestBackend, and
 * userWithDeposit also books a deposit for that user. A test then either sends a broadcast to the
 * Firebase receiver with push and waits for the messaging service to stop, or starts
 * LaunchActivity with launch and gets back the Intent of the next screen. Results are read from
 * PrefsStore keys, a local broadcast counter, shadowed notifications, or that Intent's component
 * and extras.
 */
package com.dranetor.app.ui.start

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Process
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.ElipayMessagingService
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.transaction.Transaction
import com.dranetor.app.ui.LoginActivity
import com.dranetor.app.ui.ResetPasswordActivity
import com.dranetor.app.ui.TransactionDetailsActivity
import com.dranetor.app.ui.deposit.DepositActivity
import com.dranetor.app.ui.kyc.KycStatusActivity
import com.dranetor.app.ui.kycNew.BookCallActivity
import com.dranetor.app.ui.kycNew.KycNewActivity
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.onboarding.OnboardingActivity
import com.dranetor.app.ui.payment.PaymentActivity
import com.dranetor.app.ui.send.SendActivity
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.KycTier
import com.dranetor.app.util.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.math.BigDecimal
import java.util.UUID

/** Push messages, tapping a notification, Branch links (and payment links) through LaunchActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BranchCallback::class, FirebaseToken::class], instrumentedPackages = ["io.branch.referral", "com.google.firebase.iid"])
class DeepLinkTest {
    /**
     * This is a getter, so every use reads TestBackend.server's current state rather than a value
     * captured when the test object is built.
     */
    private val state get() = TestBackend.server.state
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        // The bare read is kept for its side effect: it evaluates TestBackend.server before any
        // test step runs.
        TestBackend.server
        // The token and cache are shared statics, so clearing them makes each test start logged
        // out, whatever the previous test left behind.
        GlobalStorage.token = null
        GlobalStorage.clearCache()
    }

    /** A logged-in account with one 50 EUR deposit; returns the deposit's transaction id. */
    private fun userWithDeposit(email: String, kyc: String = "tier1"): Int {
        // newUser returns the email, which is then logged in with the fixed password. kyc defaults
        // to tier1 so routing tests can compare a tier1 user with a tier2 user.
        TestBackend.login(TestBackend.newUser(email, kyc = kyc), "Secret123!")
        // The id of the JSON record that move returns is what push and tapNotification later send
        // as transaction_id.
        return state.move(state.user(email), 10, BigDecimal("50"), Transaction.TYPE_DEPOSIT, 1, null).get("id").asInt
    }

    /**
     * The system's part in a push: it hands FCM's broadcast (a high-priority message) to Firebase's receiver, then
     * starts the service that the library asks for (not the acknowledgement it sends to Play services, which isn't
     * here); the library hands the message on. Waits until the service is done, and returns it.
     */
    private fun push(vararg data: Pair<String, String>): ElipayMessagingService {
        // A random google.message_id gives each call its own distinct message.
        val message = Intent("com.google.android.c2dm.intent.RECEIVE").addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            .putExtra("from", "app@fcm").putExtra("google.message_id", UUID.randomUUID().toString())
        // Each pair becomes a plain string extra next to from and google.message_id.
        data.forEach { message.putExtra(it.first, it.second) }
        app.sendBroadcast(message)
        lateinit var started: Intent
        // Drains the queue of started services until the MESSAGING_EVENT intent appears and keeps
        // it in started. Any other services met on the way are consumed and dropped. If no service
        // has started yet, the sequence ends on null and await tries again.
        TestBackend.await { generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.action == "com.google.firebase.MESSAGING_EVENT" }?.also { started = it } != null }
        // The service is built by hand from that intent because Robolectric records startService
        // calls rather than running them. startCommand(0, 1) delivers the intent as start id 1.
        val service = Robolectric.buildService(ElipayMessagingService::class.java, started).create().startCommand(0, 1).get()
        // Waiting for stopSelf keeps callers from asserting before the message has been handled.
        TestBackend.await { shadowOf(service).isStoppedBySelf }
        return service
    }

    /**
     * Reads the app's own PrefsStore, where the tests expect pendingNotification and
     * pendingNotificationData.
     */
    private fun stored(key: String) = PrefsStore.getString(app, key)

    @Test
    fun pushMessageStoresItsTransactionAndTellsTheApp() {
        var received = 0
        // The receiver is registered before any push so that no MESSAGE_RECEIVED broadcast is
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received++ }
        }, IntentFilter(ElipayMessagingService.MESSAGE_RECEIVED))
        val id = userWithDeposit("push@wallet.example")
        // A second, later deposit proves that the stored data is the transaction named by
        // transaction_id, not simply the newest one.
        state.move(state.user("push@wallet.example"), 10, BigDecimal("7"), Transaction.TYPE_DEPOSIT, 1, null)

        push("code" to "deposit_completed", "transaction_id" to "$id")
        TestBackend.await { received == 1 }
        assertEquals("deposit_completed", stored("pendingNotification"))
        // The trailing comma is part of the match so that an id of 5 does not also match "id":51.
        assertTrue(stored("pendingNotificationData")!!.contains("\"id\":$id,"))

        // A notification message while the app is in the background: the library shows it itself.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(
            app.packageName, Process.myPid(), arrayOf()).apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))
        // The IMPORTANCE_CACHED process entry set just above is what makes the app read as
        // backgrounded for this push.
        val service = push("gcm.n.e" to "1", "gcm.n.title" to "Deposit", "gcm.n.body" to "Your deposit arrived")
        // single() fails on zero or several notifications, so the earlier data push must not have
        // posted one.
        val shown = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Your deposit arrived", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun pushWithoutTransactionOrSessionStoresNoTransaction() {
        userWithDeposit("push2@wallet.example")
        // With no transaction_id, a transaction code is expected to store nothing at all. There is
        // nothing to wait for, so await gets a condition that holds at once.
        push("code" to "deposit_completed")
        TestBackend.await { true }
        assertNull(stored("pendingNotificationData"))
        assertNull(stored("pendingNotification"))

        // A code that needs no transaction is stored as the pending code, and its data key stays
        // empty.
        push("code" to "kyc_tier_1_success")
        TestBackend.await { stored("pendingNotification") != null }
        assertEquals("kyc_tier_1_success", stored("pendingNotification"))
        assertNull(stored("pendingNotificationData"))

        // Without a token, the referral_reminder push must not replace the stored code, so
        // kyc_tier_1_success is still there afterwards.
        GlobalStorage.token = null
        push("code" to "referral_reminder")
        TestBackend.await { true }
        assertEquals("kyc_tier_1_success", stored("pendingNotification"))
    }

    /**
     * Taps reach LaunchActivity as extras on a plain Intent: the code plus any string pairs.
     */
    private fun tapNotification(code: String, vararg extras: Pair<String, String>) =
        launch(Intent().putExtra("code", code).apply { extras.forEach { putExtra(it.first, it.second) } })

    @Test
    fun tappingANotificationOpensItsTarget() {
        val id = userWithDeposit("tap@wallet.example")
        val details = tapNotification("deposit_completed", "transaction_id" to "$id")
        assertEquals(TransactionDetailsActivity::class.java.name, details.component?.className)
        // The tap carries only the id as a string, yet the target must receive a full Transaction
        // parcel with that id.
        assertEquals(id, details.getParcelableExtra<Transaction>("transaction")!!.id)
        assertTrue(details.getBooleanExtra("isNotification", false))

        val reset = tapNotification("reset_password", "token" to "T1")
        assertEquals(ResetPasswordActivity::class.java.name, reset.component?.className)
        assertEquals("T1", reset.getStringExtra("token"))
        assertEquals(KycNewActivity::class.java.name, tapNotification("kyc_activation").component?.className)
        assertEquals(BookCallActivity::class.java.name, tapNotification("phone_verification").component?.className)
        val send = tapNotification("withdraw_confirmation")
        assertEquals(SendActivity::class.java.name, send.component?.className)
        // Resource ids are never 0, so the default of 0 cannot pass by accident.
        assertEquals(R.id.walletCurrencyFragment, send.getIntExtra("fragment", 0))
        val main = tapNotification("referral_reminder")
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertTrue(main.getBooleanExtra("referralPopup", false))
        // kyc_tier_1_rejected opens an email app and is also kept as the pending code.
        assertTrue(tapNotification("kyc_tier_1_rejected").hasCategory(Intent.CATEGORY_APP_EMAIL))
        assertEquals("kyc_tier_1_rejected", PrefsStore.getString(app, "pendingNotification"))

        // An unknown code falls back to MainActivity with no extras bundle at all.
        val plain = tapNotification("no_such_code")
        assertEquals(MainActivity::class.java.name, plain.component?.className)
        assertTrue(plain.extras == null)
    }

    @Test
    fun paymentLinkOpensThePayScreen() {
        val data = "{\"elipay_id\": \"1001\"}"
        // The JSON travels URL-encoded in the data query parameter and must reach PaymentActivity
        // decoded and unchanged as paymentData.
        val pay = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://pay.example/app?data=" + Uri.encode(data))))
        assertEquals(PaymentActivity::class.java.name, pay.component?.className)
        assertEquals(data, pay.getStringExtra("paymentData"))
    }

    @Test
    fun branchLinksRouteByTitle() {
        // The title picks the screen, and referral_code is expected to be saved to AppPrefs.
        assertEquals(OnboardingActivity::class.java.name, launch(link = """{"title":"referral","referral_code":"FRIEND7"}""").component?.className)
        assertEquals("FRIEND7", AppPrefs.referralCode)
        assertEquals(KycNewActivity::class.java.name, launch(link = """{"title":"kyc_activation"}""").component?.className)
        // An unknown title, with no one logged in, lands on OnboardingActivity.
        assertEquals(OnboardingActivity::class.java.name, launch(link = """{"title":"no_such_title"}""").component?.className)

        // With the default tier1 user, deposit_or_currencies opens KycStatusActivity with status
        // TIER1DEPOSIT. A tier2 user goes straight to DepositActivity instead.
        userWithDeposit("link1@wallet.example")
        val kyc = launch(link = """{"title":"deposit_or_currencies"}""")
        assertEquals(KycStatusActivity::class.java.name, kyc.component?.className)
        assertEquals(KycTier.TIER1DEPOSIT, kyc.getSerializableExtra("status"))

        // Clearing the cache makes sure nothing cached for the first user carries over to the
        // tier2 user.
        GlobalStorage.clearCache()
        userWithDeposit("link2@wallet.example", kyc = "tier2")
        assertEquals(DepositActivity::class.java.name, launch(link = """{"title":"deposit_or_currencies"}""").component?.className)
    }
}
