package com.dranetor.app.ui.deposit

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.Navigation
import androidx.viewpager2.widget.ViewPager2
import org.robolectric.RuntimeEnvironment
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.key
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.ui.components.NumpadInput
import com.dranetor.app.ui.deposit.card.CreditCardDepositActivity
import com.dranetor.app.ui.exchange.BuyEuroTokenDialog
import com.dranetor.app.ui.exchange.CurrencyInfoActivity
import com.dranetor.app.ui.exchange.FeeExplanationDialog
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.notifications.NotificationActivity
import com.dranetor.app.util.AppPrefs
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class DepositTest {
    private val server get() = TestBackend.server

    @Before
    fun reset() {
        GlobalStorage.token = null
        GlobalStorage.clearCache()
        // Both flags are reset per test. The SEPA test depends on the prompt not yet being marked
        // as shown.
        AppPrefs.canUseCreditCard = true
        AppPrefs.sepaNotificationShown = false
    }

    private fun login(email: String) {
        // Seeds a zero balance under currency id 10, the id eur() reads.
        TestBackend.newUser(email, mapOf(10 to "0"))
        TestBackend.login(email, "Secret123!")
        AppPrefs.email = email
    }

    /**
     * The id of the destination the nav host R.id.nav_view shows, or null if none.
     */
    private fun Activity.dest() = Navigation.findNavController(this, R.id.nav_view).currentDestination?.id
    private fun Activity.text(id: Int) = findViewById<TextView?>(id)?.text?.toString()
    /**
     * performClick runs the listener even on a view marked not clickable, so the assertion keeps
     * the test from pressing what a user could not. await { true } then only waits until no
     * request is in flight.
     */
    private fun View.tap() { assertTrue("not clickable", isClickable); performClick(); TestBackend.await { true } }
    /**
     * key() also asserts that each key is laid out before it is pressed.
     */
    private fun Activity.type(digits: String) = findViewById<NumpadInput>(R.id.numpad).let { pad ->
        digits.forEach { c -> pad.key(c).performClick() }
        TestBackend.await { true }
    }

    private fun Activity.fillCard() {
        findViewById<EditText>(R.id.cc_number).setText("4111111111111111")
        findViewById<EditText>(R.id.cc_date).setText("1230")
        findViewById<EditText>(R.id.cc_cvv).setText("123")
        findViewById<EditText>(R.id.cc_first_name).setText("Ana")
        findViewById<EditText>(R.id.cc_last_name).setText("Novak")
    }

    private fun Activity.addCard() {
        fillCard()
        findViewById<View>(R.id.submit_button).tap()
    }

    /** Plays the issuer: the customer confirms on the 3-D Secure page, the browser lands on [outcome]. */
    private fun Activity.issuer(outcome: String) {
        TestBackend.await { dest() == R.id.card3DSecureWebviewFragment }
        val web = findWebView(window.decorView)!!
        // The URL of the auth page the app loaded in the WebView.
        val auth = shadowOf(web).lastLoadedUrl
        OkHttpClient().newCall(Request.Builder().url("$auth/$outcome").build()).execute().close()
        // Then tells the app the browser landed on the outcome page.
        shadowOf(web).webViewClient.onPageFinished(web, "$auth/$outcome")
        TestBackend.await { true }
    }

    /**
     * Depth-first search that returns the first WebView found.
     */
    private fun findWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { findWebView(g.getChildAt(it)) }.firstOrNull() }

    private fun eur(email: String) = server.state.user(email).balance(10)

    /** A user with a saved card deposits [amount] with it, up to the 3-D Secure page. */
    private fun chargeSavedCard(email: String, amount: String): Activity {
        login(email)
        server.state.user(email).cardTokens.add(com.google.gson.JsonParser.parseString(
            """{"id":"tok-$email","card_type":"visa","card_number":"**** 4242","first_name":"A","last_name":"B","card_exp_date":"12/2030"}""").asJsonObject)
        val act = Robolectric.buildActivity(CreditCardDepositActivity::class.java).setup().get()
        TestBackend.await { act.dest() == R.id.creditCardAmountFragment }
        act.type(amount)
        act.findViewById<View>(R.id.next_button).tap()
        // Waiting for the card number as well ensures the saved card has loaded, not just the
        // screen.
        TestBackend.await { act.dest() == R.id.cardDepositConfirmationFragment && act.text(R.id.payment_card_number) == "•••• 4242" }
        act.findViewById<View>(R.id.buy_button).tap()
        return act
    }

    @Test
    fun cardDepositWithNewCardThrough3DSecure() {
        login("ccdeposit@wallet.example")
        val act = Robolectric.buildActivity(CreditCardDepositActivity::class.java).setup().get()
        TestBackend.await { act.dest() == R.id.creditCardAmountFragment }
        act.type("50")
        act.findViewById<View>(R.id.next_button).tap()
        // Typing 50 gives a charged amount of €51.25 against a credited €50.00, so the card fee
        // here is €1.25.
        TestBackend.await { act.dest() == R.id.cardDepositConfirmationFragment && act.text(R.id.payment_card_amount) == "€51.25" }
        assertEquals("€50.00", act.text(R.id.euro_amount))
        act.findViewById<View>(R.id.buy_button).tap()
        // With no saved card, buy leads to the add-card form.
        TestBackend.await { act.dest() == R.id.addCardFragment }
        // a digit taken from the complete number takes the card out of reach of submit
        act.fillCard()
        // Fifteen digits, one short of the filled number.
        act.findViewById<EditText>(R.id.cc_number).setText("411111111111111")
        assertFalse(act.findViewById<View>(R.id.submit_button).isClickable)
        // addCard fills the full number again before submitting.
        act.addCard()
        TestBackend.await { act.dest() == R.id.cardDepositConfirmationFragment && act.text(R.id.payment_card_number) == "•••• 1111" }
        act.findViewById<View>(R.id.buy_button).tap()
        act.issuer("success")
        TestBackend.await { act.dest() == R.id.cardDepositSuccessFragment }
        assertEquals("€50.00", act.text(R.id.crypto_amount))
        // compareTo ignores scale, so a stored 50.00 still matches 50.
        assertEquals(0, BigDecimal("50").compareTo(eur("ccdeposit@wallet.example")))
        // the history row names the card that was charged
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(act, MainActivity::class.java).putExtra("fragment", R.id.nav_transactions)).setup().get()
        TestBackend.await { main.findViewById<ViewPager2?>(R.id.view_pager) != null }
        // The second page holds the list the test reads.
        main.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(1, false)
        TestBackend.await { main.findViewById<View?>(R.id.transaction_list)?.let { findTexts(it).contains("Visa ••••1111") } == true }
    }

    @Test
    fun amountScreenComesBackWhenTheActivityIsRecreated() {
        login("ccrotate@wallet.example")
        val controller = Robolectric.buildActivity(CreditCardDepositActivity::class.java).setup()
        TestBackend.await { controller.get().dest() == R.id.creditCardAmountFragment }
        // recreate() destroys and rebuilds the activity; the new instance is fetched from the
        // controller again.
        controller.recreate()
        val act = controller.get()
        TestBackend.await { act.dest() == R.id.creditCardAmountFragment }
        act.type("40")
        assertTrue(act.findViewById<View>(R.id.next_button).isClickable)
    }

    @Test
    fun amountBelowOneEuroShowsTheMinimumAndFeeDialogShowsTheCardFee() {
        login("ccmin@wallet.example")
        val act = Robolectric.buildActivity(CreditCardDepositActivity::class.java).setup().get()
        TestBackend.await { act.dest() == R.id.creditCardAmountFragment }
        // 0.5 is below the €1 minimum, so the info text names it and next stays disabled.
        act.type("0.5")
        assertEquals("0.5 EUR", act.text(R.id.crypto_display))
        assertEquals(act.getString(R.string.amount_is_minimum_amount, "€1"), act.text(R.id.info_text))
        assertFalse(act.findViewById<View>(R.id.next_button).isClickable)
        // Three deletes clear "0.5" (three characters); then 40 is typed.
        act.type("<<<40")
        assertTrue(act.findViewById<View>(R.id.next_button).isClickable)
        act.findViewById<View>(R.id.fee_info).tap()
        // The dialog sits two levels of child fragment managers below the activity, so both levels
        // are searched.
        val dialog = (act as AppCompatActivity).supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .flatMap { listOf(it) + it.childFragmentManager.fragments }.filterIsInstance<FeeExplanationDialog>().single()
        assertTrue(findTexts(dialog.requireDialog().window!!.decorView).contains("€1.00"))
    }

    /**
     * Collects the text of every TextView under v, including hidden ones, depth-first.
     */
    private fun findTexts(v: View): List<String> = (v as? TextView)?.let { listOf(it.text.toString()) }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findTexts(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun captureBeforeAuthorizationRetriesTheSameReservation() {
        val email = "ccwait@wallet.example"
        val act = chargeSavedCard(email, "20")
        TestBackend.await { act.dest() == R.id.card3DSecureWebviewFragment }
        // The page reports success before the issuer has authorized: capture gets "waiting" and retries.
        val web = findWebView(act.window.decorView)!!
        val auth = shadowOf(web).lastLoadedUrl
        // The page reports success before the issuer has decided.
        shadowOf(web).webViewClient.onPageFinished(web, "$auth/success")
        TestBackend.await { act.dest() == R.id.captureProcessingFragment }
        // Only now does the issuer authorize.
        OkHttpClient().newCall(Request.Builder().url("$auth/success").build()).execute().close()
        // The app waits a second before each retry: its clock runs until the retry after the authorization succeeds.
        TestBackend.await { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); act.dest() == R.id.cardDepositSuccessFragment }
        assertEquals(0, BigDecimal("20").compareTo(eur(email)))
        // Exactly one reservation for this user: the retries reused it instead of reserving again.
        assertEquals(1, server.state.reservations.values.count { it.get("user").asString == email })
    }

    @Test
    fun declinedCardShowsTheStatusScreenAndTryAgainChargesAnew() {
        val email = "ccdecline@wallet.example"
        val act = chargeSavedCard(email, "30")
        act.issuer("fail")
        TestBackend.await { act.dest() == R.id.cardDepositStatusFragment }
        assertEquals(act.getString(R.string.generic_deposit_error), act.text(R.id.error_message))
        // Try again returns to the confirmation screen, and buy there starts a new charge.
        act.findViewById<View>(R.id.main_button).tap()
        TestBackend.await { act.dest() == R.id.cardDepositConfirmationFragment }
        act.findViewById<View>(R.id.buy_button).tap()
        act.issuer("success")
        TestBackend.await { act.dest() == R.id.cardDepositSuccessFragment }
        // Only the second charge is credited.
        assertEquals(0, BigDecimal("30").compareTo(eur(email)))
    }

    @Test
    fun issuerDeclineAfterThePageReportsSuccessShowsTheErrorAtOnce() {
        val act = chargeSavedCard("cclate@wallet.example", "25")
        TestBackend.await { act.dest() == R.id.card3DSecureWebviewFragment }
        val web = findWebView(act.window.decorView)!!
        val auth = shadowOf(web).lastLoadedUrl
        // The issuer declines first; the page's later success report does not change that.
        OkHttpClient().newCall(Request.Builder().url("$auth/fail").build()).execute().close()
        // The page lands on the success address, but the issuer has declined: capture answers that the deposit failed.
        shadowOf(web).webViewClient.onPageFinished(web, "$auth/success")
        TestBackend.await { act.dest() == R.id.cardDepositStatusFragment }
        assertEquals(act.getString(R.string.generic_deposit_error), act.text(R.id.error_message))
    }

    @Test
    fun sepaRowsCopyAndFeeNoteOpensDialogAndPromptShowsOnce() {
        login("sepa@wallet.example")
        // Notifications are off on the shadow NotificationManager before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java))
            .setNotificationsEnabled(false)
        val act = Robolectric.buildActivity(SepaDepositActivity::class.java).setup().get()
        // Waits for more than five rows, so the rows read below exist.
        TestBackend.await { act.findViewById<LinearLayout?>(R.id.data_container)?.childCount ?: 0 > 5 }
        val rows = act.findViewById<LinearLayout>(R.id.data_container)
        val ref = "SI00 " + server.state.user("sepa@wallet.example").id
        assertTrue(findTexts(rows.getChildAt(1)).contains(ref))
        // Tapping the row copies its value to the clipboard.
        rows.getChildAt(1).performClick()
        val clip = act.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(ref, clip.getItemAt(0).text.toString())
        // The string resource contains tags, and the displayed text has none, so they are stripped
        // before comparing.
        assertEquals(act.getString(R.string.fiat_deposit_note, "0.00 EUR").replace(Regex("<[^>]*>"), ""), act.text(R.id.notification))
        act.findViewById<View>(R.id.notification).performClick()
        TestBackend.await { act.supportFragmentManager.fragments.any { it is FeeExplanationDialog } }

        act.onBackPressed()
        // The first back press starts NotificationActivity.
        assertEquals(NotificationActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        val again = Robolectric.buildActivity(SepaDepositActivity::class.java).setup().get()
        TestBackend.await { again.findViewById<View?>(R.id.data_container) != null }
        again.onBackPressed()
        // A second visit starts nothing on back; the prompt shows only once, because reset()
        // cleared AppPrefs.sepaNotificationShown only at the start of the test.
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun buyEuroTokenDialogOffersCardOrSepa() {
        login("buyeurt@wallet.example")
        val hub = Robolectric.buildActivity(CurrencyInfoActivity::class.java,
            android.content.Intent(RuntimeEnvironment.getApplication(), CurrencyInfoActivity::class.java)
                .putExtra("balance", Balance(10, "0", 0.0))).setup().get()
        TestBackend.await { hub.findViewById<View?>(R.id.buy_button) != null }
        // Opens the dialog, presses one of its buttons, waits until it is gone, and returns the
        // class the hub started.
        fun choose(button: Int): String {
            hub.findViewById<View>(R.id.buy_button).performClick()
            TestBackend.await { hub.supportFragmentManager.fragments.any { it is BuyEuroTokenDialog } }
            val dialog = hub.supportFragmentManager.fragments.filterIsInstance<BuyEuroTokenDialog>().single()
            dialog.requireDialog().findViewById<View>(button).performClick()
            TestBackend.await { hub.supportFragmentManager.fragments.none { it is BuyEuroTokenDialog } }
            return shadowOf(hub).nextStartedActivity.component!!.className
        }
        assertEquals(CreditCardDepositActivity::class.java.name, choose(R.id.cc_button))
        assertEquals(SepaDepositActivity::class.java.name, choose(R.id.sepa_button))
    }
}
