/*
 * Runs the payment screens under Robolectric against the test backend, from a scanned QR code or a
 * payment link through currency choice and confirmation to the success or failure screen. The
 * camera view and the link library are shadowed, and their packages are instrumented so those
 * shadows take effect. newPayment adds an open payment to the server by copying the seeded one,
 * login registers a user with a balance, and scan builds the pay activity and feeds it decoded QR
 * text. Tests then poll the current destination and its view, and assert both the text shown and
 * the payment status and balances the server now holds.
 */
package com.dranetor.app.ui.payment

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.LaunchActivity
import android.webkit.WebView
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraDevice::class, PaymentLinkBranch::class], instrumentedPackages = ["com.otaliastudios.cameraview", "io.branch.referral"])
class PaymentFlowTest {
    private val state get() = TestBackend.server.state

    @Before
    fun reset() {
        // Token and cache are cleared so the user logged in by this test is the only one the app
        // talks as.
        GlobalStorage.token = null
        GlobalStorage.clearCache()
    }

    /** A fresh open payment at the seed's shop, as the merchant's till would create it. */
    private fun newPayment(amount: String): String {
        // Ids grow with the map's size, starting at 5000; with three payments stored the new id is
        // "5003".
        val id = (5000 + state.payments.size).toString()
        // A deep copy, so setting id, amount and status leaves the seed payment "1001" as it was.
        state.payments[id] = state.payments["1001"]!!.deepCopy().apply {
            addProperty("id", id); addProperty("amount", amount); addProperty("status", "Pending")
        }
        return id
    }

    private fun login(email: String, eur: String, kyc: String = "tier1") =
        TestBackend.login(TestBackend.newUser(email, mapOf(10 to eur), kyc), "Secret123!")

    /** Opens the pay screen (scanner first) and hands the scanner's callback the decoded QR text. */
    private fun scan(text: String): PaymentActivity {
        val activity = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
        assertEquals(R.id.qrCodeScannerFragment, dest(activity))
        (screen(activity).activity as com.dranetor.app.ui.PasswordCallback).onPasswordSet(text)
        return activity
    }

    private fun dest(a: PaymentActivity) = Navigation.findNavController(a, R.id.main_view).currentDestination?.id
    private fun screen(a: PaymentActivity): Fragment =
        a.supportFragmentManager.findFragmentById(R.id.main_view)!!.childFragmentManager.primaryNavigationFragment!!
    private fun text(a: PaymentActivity, id: Int) = screen(a).requireView().findViewById<TextView>(id).text.toString()

    /**
     * Both conditions are needed: the destination changes before the new fragment has created its
     * view.
     */
    private fun awaitScreen(a: PaymentActivity, id: Int) = TestBackend.await { dest(a) == id && screen(a).view != null }

    private fun pickFirstOptionAndConfirm(a: PaymentActivity) {
        awaitScreen(a, R.id.currencyPickerFragment)
        val list = screen(a).requireView().findViewById<RecyclerView>(R.id.currency_list)
        // Waits until the first row has a click listener, since a click on a row that is laid out
        // but not yet bound would do nothing.
        TestBackend.await { list.adapter != null && list.childCount > 0 && list.getChildAt(0).hasOnClickListeners() }
        list.getChildAt(0).performClick()
        // Advances the looper so the delayed move to the confirmation screen can happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        awaitScreen(a, R.id.confirmationFragment)
        TestBackend.await { text(a, R.id.store_name).isNotEmpty() }
        assertEquals("Coffee Corner Center", text(a, R.id.store_name))
        screen(a).requireView().findViewById<View>(R.id.confirm_button).performClick()
    }

    @Test
    fun scanPickEuroConfirmAndPay() {
        login("pay1@wallet.example", "100")
        val id = newPayment("12.50")
        val a = scan("{\"elipay_id\": \"$id\"}")
        pickFirstOptionAndConfirm(a)
        awaitScreen(a, R.id.paymentSuccessFragment)
        TestBackend.await { text(a, R.id.fiat_amount).isNotEmpty() }
        // The failure message carries the shown amount; it starts "-12.50" because the amount is
        // shown as a debit.
        assertTrue(text(a, R.id.fiat_amount), text(a, R.id.fiat_amount).startsWith("-12.50"))
        assertEquals("Paid", state.payments[id]!!.get("status").asString)
        // compareTo ignores scale, so 87.50 matches the stored balance however many decimals it
        // keeps: 100 minus 12.50.
        assertEquals(0, BigDecimal("87.50").compareTo(state.user("pay1@wallet.example").balances[10]))

        // Finish offers the reward claim (the purchase earned one)
        screen(a).requireView().findViewById<View>(R.id.finish_button).performClick()
        TestBackend.await { screen(a).childFragmentManager.fragments.any { it is ClaimRewardDialog } }
    }

    @Test
    fun paymentLinkOpensTheSameFlowWithoutTheScanner() {
        login("pay2@wallet.example", "100")
        val id = newPayment("20.00")
        // The JSON is URL-encoded into the data query parameter, the same text a scan would
        // deliver.
        val link = Uri.parse("https://pay.example/app?data=" + Uri.encode("{\"elipay_id\": \"$id\"}"))
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        val web = launch.findViewById<WebView>(R.id.webview)
        // Finishing the launch page is what lets the launch activity go on to handle the link.
        shadowOf(web).webViewClient.onPageFinished(web, "about:blank")
        // Two seconds of looper time covers the delay before the pay activity is started.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, next.component!!.className)
        val a = Robolectric.buildActivity(PaymentActivity::class.java, next).setup().get()
        pickFirstOptionAndConfirm(a)
        awaitScreen(a, R.id.paymentSuccessFragment)
        assertEquals("Paid", state.payments[id]!!.get("status").asString)
    }

    @Test
    fun limitsAndBalanceEndOnTheFailureScreen() {
        // tier 1 may spend 100 EUR: 150 offers the KYC unlock
        login("pay3@wallet.example", "500")
        // 150.00 is above the 100 a tier1 account may spend, so the payment fails even with 500 in
        // the balance.
        var a = scan("{\"elipay_id\": \"${newPayment("150.00")}\"}")
        awaitScreen(a, R.id.paymentFailedFragment)
        assertEquals(a.getString(R.string.tier1_limit_error), text(a, R.id.error_message))
        val unlock = screen(a).requireView().findViewById<com.dranetor.app.ui.components.Button>(R.id.main_button)
        TestBackend.await { unlock.text.toString() == a.getString(R.string.unlock_more_credit) }

        // not enough money in any accepted currency
        login("pay4@wallet.example", "5")
        // A balance of 5 covers no option for 12.50, so the insufficient funds title is shown.
        a = scan("{\"elipay_id\": \"${newPayment("12.50")}\"}")
        awaitScreen(a, R.id.paymentFailedFragment)
        assertEquals(a.getString(R.string.insufficient_funds), text(a, R.id.title_text))
    }

    @Test
    fun cancelledOrExpiredPaymentEndsInFailure() {
        login("pay5@wallet.example", "100")
        // Each server status is paired with the title the failure screen must show for it.
        for ((status, title) in listOf("Cancelled" to R.string.payment_interrupted, "Auto Closed" to R.string.payment_expired)) {
            val id = newPayment("10.00")
            val a = scan("{\"elipay_id\": \"$id\"}")
            awaitScreen(a, R.id.currencyPickerFragment)
            // Changed only once the picker is showing, so the app finds the new status when it
            // checks the payment again.
            state.payments[id]!!.addProperty("status", status)
            TestBackend.await {
                // Each poll moves the looper clock 500 ms, so delayed status checks run while
                // waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                dest(a) == R.id.paymentFailedFragment
            }
            assertEquals(a.getString(title), text(a, R.id.title_text))
        }
    }

    @Test
    fun refusedPaymentOffersRetryBackToTheScanner() {
        login("pay6@wallet.example", "100")
        val id = newPayment("12.50")
        val a = scan("{\"elipay_id\": \"$id\"}")
        awaitScreen(a, R.id.currencyPickerFragment)
        state.payments[id]!!.addProperty("status", "Paid") // paid at the till meanwhile: the server refuses
        pickFirstOptionAndConfirm(a)
        awaitScreen(a, R.id.paymentFailedFragment)
        assertEquals("Payment is not open.", text(a, R.id.error_message))
        assertEquals(a.getString(R.string.try_again), screen(a).requireView().findViewById<com.dranetor.app.ui.components.Button>(R.id.main_button).text)
        screen(a).requireView().findViewById<View>(R.id.main_button).performClick()
        // back to the scanner, ready for a new code
        TestBackend.await { !a.processing }
        val shown = a.supportFragmentManager.findFragmentById(R.id.main_view)!!.childFragmentManager.fragments
        // The fragment list is passed as the failure message, and single demands that the scanner
        // is the only screen left in the nav host.
        assertTrue(shown.toString(), shown.single() is com.dranetor.app.ui.QrCodeScannerFragment)
    }
}
