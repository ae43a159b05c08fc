/*
 * Runs the buy and sell crypto flows end to end under Robolectric against the in-process
 * TestBackend server, then checks both the screens and the server's stored balances and
 * reservations. Each test logs in a new user with chosen balances, builds BuyCryptoActivity,
 * SellCryptoActivity or MainActivity, and moves through the navigation graph by clicking views and
 * typing on the numpad. Network answers and main-looper work arrive asynchronously, so every step
 * is followed by a TestBackend.await that drains pending work or polls a condition. The token and
 * cache in GlobalStorage are global, so reset clears them before each test to keep one test's
 * login and cached data out of the next.
 */
package com.dranetor.app.ui.exchange

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.key
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.ui.components.InstantBuySlider
import com.dranetor.app.ui.components.NumpadInput
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.util.AppPrefs
import com.google.gson.JsonParser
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.math.BigDecimal
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp") // a common phone, where every amount screen shows its keys
class ExchangeTest {
    /**
     * A getter rather than a stored value, so each use reads whatever server TestBackend currently
     * holds.
     */
    private val server get() = TestBackend.server

    /**
     * Runs before every test. It re-enables the credit card option, which the card tests depend
     * on, in case an earlier test turned it off.
     */
    @Before
    fun reset() {
        GlobalStorage.token = null
        GlobalStorage.clearCache()
        AppPrefs.canUseCreditCard = true
    }

    /**
     * Creates the user with the given balances, keyed by currency number, and logs in. When card
     * is true, a saved visa token ending in 4242 is stored on the server first, so the payment
     * screen later shows "•••• 4242".
     */
    private fun login(email: String, balances: Map<Int, String>, card: Boolean = false) {
        TestBackend.newUser(email, balances)
        if (card) server.state.user(email).cardTokens.add(JsonParser.parseString(
            """{"id":"tok-$email","card_type":"visa","card_number":"**** 4242","first_name":"A","last_name":"B","card_exp_date":"12/2030"}""").asJsonObject)
        TestBackend.login(email, "Secret123!")
        AppPrefs.email = email
    }

    /**
     * Polls like TestBackend.await, but when the wait throws IllegalStateException it rethrows as
     * an AssertionError. That error names the current navigation destination and lists every
     * visible text, which makes a stalled flow easy to locate.
     */
    private fun Activity.until(done: () -> Boolean) = try { TestBackend.await(done = done) } catch (e: IllegalStateException) {
        throw AssertionError("at ${dest()?.let { resources.getResourceEntryName(it) }}: ${texts(window.decorView)}", e)
    }
    /**
     * True once the API client's OkHttp dispatcher has no running calls. Waits use it so that
     * assertions do not race a response that is still arriving.
     */
    private fun netIdle() = ElipayApi.client.dispatcher.runningCallsCount() == 0
    private fun balance(email: String, currency: Int) = server.state.user(email).balance(currency)
    /**
     * Reads the current destination from the nav host in R.id.nav_view. This returns null when no
     * destination is set and throws if the activity has no NavController there.
     */
    private fun Activity.dest() = Navigation.findNavController(this, R.id.nav_view).currentDestination?.id
    private fun Activity.text(id: Int) = findViewById<TextView?>(id)?.text?.toString()
    /**
     * performClick runs the listener even on a view that is not clickable, so the assertion first
     * makes sure a user could actually press it.
     */
    private fun View.tap() { assertTrue("not clickable", isClickable); performClick(); TestBackend.await { true } }
    /**
     * Presses the numpad key for each character in turn and drains pending work after each one. In
     * these tests '<' removes the last character, so "<<<<<<1" clears the six characters of
     * "0.0005" and leaves 1.
     */
    private fun Activity.type(digits: String) = findViewById<NumpadInput>(R.id.numpad).let { pad ->
        digits.forEach { c -> pad.key(c).performClick(); TestBackend.await { true } }
    }
    /**
     * Advances the main looper clock by 500 ms so that posted delays and animations complete, then
     * drains whatever work they triggered.
     */
    private fun Activity.frames() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); TestBackend.await { true } }

    private fun buy() = Robolectric.buildActivity(BuyCryptoActivity::class.java).setup().get()

    /**
     * Waits until the currency list has bound rows, then clicks the first row that has a text
     * starting with the name followed by " (". The click fails if no row on screen matches.
     */
    private fun Activity.pick(name: String) {
        TestBackend.await { (findViewById<RecyclerView?>(R.id.currency_list)?.childCount ?: 0) > 0 }
        val list = findViewById<RecyclerView>(R.id.currency_list)
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).any { t -> t.startsWith("$name (") } }.performClick()
        TestBackend.await { true }
    }

    /**
     * Collects texts depth-first. Any TextView, including buttons and edit fields, counts as a
     * leaf; other views add nothing.
     */
    private fun texts(v: View): List<String> = (v as? TextView)?.let { listOf(it.text.toString()) }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()

    /**
     * Returns the first WebView found by a depth-first search, or null if there is none.
     */
    private fun webView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { webView(g.getChildAt(it)) }.firstOrNull() }

    /** Plays the card issuer: the customer confirms on the 3-D Secure page and the browser lands on success. */
    private fun Activity.confirm3DSecure() {
        // The 3-D Secure page URL is only known once this fragment has loaded it into its WebView.
        TestBackend.await { dest() == R.id.card3DSecureWebviewFragment }
        val web = webView(window.decorView)!!
        val auth = shadowOf(web).lastLoadedUrl
        // Sends a real HTTP request to the success path so the server records the confirmation
        // before the app checks the payment.
        OkHttpClient().newCall(Request.Builder().url("$auth/success").build()).execute().close()
        // Robolectric's WebView does not load pages, so the page-finished callback is fired by
        // hand with the success URL.
        shadowOf(web).webViewClient.onPageFinished(web, "$auth/success")
    }

    @Test
    fun buyAmountOutsideTwentyToThousandEurosShowsErrors() {
        login("buybounds@wallet.example", mapOf(10 to "0"))
        val act = buy()
        act.pick("Bitcoin")
        act.findViewById<View>(R.id.next_button).performClick()
        act.until { act.dest() == R.id.amountInputFragment }
        act.type("0.0005") // €15
        // Formatting the minimum-amount message with an empty amount and trimming it gives its
        // fixed prefix, so the check holds whatever amount is inserted.
        act.until { act.text(R.id.info_text)?.startsWith(act.getString(R.string.amount_is_minimum_amount, "").trim()) == true }
        assertFalse(act.findViewById<View>(R.id.next_button).isClickable)
        act.type("<<<<<<1") // 1 BTC = €30000
        act.until { act.text(R.id.info_text) == act.getString(R.string._300_is_daily_limit) }
        assertFalse(act.findViewById<View>(R.id.next_button).isClickable)
        // On the euro side the bounds are inclusive: €1000 passes.
        act.findViewById<View>(R.id.switch_button).performClick()
        // Lets the switch animation finish so the numpad types into the euro field.
        act.frames()
        // Eight '<' presses clear the previous entry before €1000 is typed.
        act.type("<<<<<<<<1000")
        act.until { act.findViewById<View>(R.id.next_button).isClickable }
    }

    @Test
    fun backWhileTheBuyScreenIsStillLoadingClosesIt() {
        login("buyback@wallet.example", mapOf(10 to "0"))
        // Holding the server state lock keeps the backend from answering, so the activity is still
        // loading when back is pressed.
        val act = synchronized(server.state) { // the backend answers once the user has pressed back
            buy().also {
                // A missing nav host shows the screen has not yet received its data.
                assertNull(it.findViewById<View?>(R.id.nav_view))
                it.onBackPressed()
            }
        }
        assertTrue(act.isFinishing)
        // Runs the responses released after the lock, checking they do not break the closing
        // activity.
        TestBackend.await { true }
    }

    @Test
    fun buyWithEuroTokenBalanceMovesBothBalances() {
        val email = "buyeurt@wallet.example"
        val act = toEuroTokenPayment(email)
        act.findViewById<View>(R.id.euro_token_container).performClick()
        act.findViewById<View>(R.id.buy_button).tap()
        act.until { act.dest() == R.id.exchangeSuccessFragment }
        // Worked numbers: 0.05 ETH costs €101.52 including the fee, so the €250 balance drops to
        // 148.48 and the bought currency holds 0.05.
        assertEquals(0, BigDecimal("0.05").compareTo(balance(email, 2)))
        // The server balance may carry more decimals than cents, so it is rounded half-up to two
        // places before comparing.
        assertEquals(0, BigDecimal("148.48").compareTo(balance(email, 10).setScale(2, java.math.RoundingMode.HALF_UP)))
    }

    @Test
    fun paymentMethodTappedBeforeTheQuoteArrivesIsIgnored() {
        val act = toEuroTokenAmount("buyearly@wallet.example")
        // The lock holds back the quote request that the next button triggers, so the token option
        // is tapped before any quote exists.
        synchronized(server.state) { // the quote is on its way while the user taps the token balance
            act.findViewById<View>(R.id.next_button).performClick()
            // Runs the navigation to the payment method screen without waiting for the network.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(R.id.exchangePaymentMethodFragment, act.dest())
            act.findViewById<View>(R.id.euro_token_container).performClick()
        }
        // Once the quote is released, the screen shows the full €101.52 price, and nothing else
        // has happened.
        act.until { act.text(R.id.euro_token_amount) == "€101.52" }
    }

    @Test
    fun buyWithEuroTokenSpentMeanwhileShowsTheServerError() {
        val email = "buyspent@wallet.example"
        val act = toEuroTokenPayment(email)
        // The balance is lowered only on the server, so the app still shows enough funds and the
        // refusal must come from the buy request.
        server.state.user(email).balances[10] = BigDecimal("10")
        act.findViewById<View>(R.id.euro_token_container).performClick()
        act.findViewById<View>(R.id.buy_button).tap()
        act.until { act.dest() == R.id.buyCryptoErrorFragment }
        assertEquals("Insufficient balance.", act.text(R.id.error_message))
        // The failed purchase leaves the bought currency at zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(balance(email, 2)))
    }

    /** A user with €250 of Euro Token picks 0.05 ETH (€100, €101.52 with the fee) and reaches the payment methods. */
    /** A user with €250 of Euro Token types 0.05 ETH (€100) to buy and is about to go on. */
    private fun toEuroTokenAmount(email: String): Activity {
        login(email, mapOf(10 to "250"))
        val act = buy()
        act.pick("Ethereum")
        act.findViewById<View>(R.id.next_button).performClick()
        act.until { act.dest() == R.id.amountInputFragment }
        act.type("0.05") // €100
        // The wait also requires netIdle, so no quote request is still in flight when the caller
        // presses next.
        act.until { act.text(R.id.fiat_display) == "€101.52" && act.findViewById<View>(R.id.next_button).isClickable && netIdle() }
        return act
    }

    /**
     * Goes one step past toEuroTokenAmount, to the payment method screen showing the €101.52 price
     * on the token option.
     */
    private fun toEuroTokenPayment(email: String): Activity {
        val act = toEuroTokenAmount(email)
        act.findViewById<View>(R.id.next_button).tap()
        act.until { act.dest() == R.id.exchangePaymentMethodFragment && act.text(R.id.euro_token_amount) == "€101.52" }
        return act
    }

    private fun Activity.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, v) -> findViewById<EditText>(id).setText(v) }
    /**
     * single() fails the test unless the user has exactly one reservation. The result is
     * destructured into the reference key and the stored JSON.
     */
    private fun reservation(email: String) = server.state.reservations.entries.single { it.value.get("user").asString == email }

    @Test
    fun buyWithNewCardThrough3DSecureCapturesTheOfferUnderItsOwnReference() {
        val email = "buycard@wallet.example"
        login(email, mapOf(10 to "0"))
        val act = buy()
        act.pick("Bitcoin")
        act.findViewById<View>(R.id.next_button).tap()
        act.until { act.dest() == R.id.amountInputFragment }
        act.type("0.002") // €60.91 with the exchange fee
        act.until { act.text(R.id.fiat_display) == "€60.91" && act.findViewById<View>(R.id.next_button).isClickable && netIdle() }
        act.findViewById<View>(R.id.next_button).tap()
        // "••••" with no digits means no card is saved yet, so the buy button leads to the
        // add-card form.
        act.until { act.dest() == R.id.exchangePaymentMethodFragment && act.text(R.id.payment_card_number) == "••••" }
        act.findViewById<View>(R.id.buy_button).tap()
        act.until { act.dest() == R.id.addCardFragment }
        act.fill(R.id.cc_number to "4111111111111111", R.id.cc_date to "1230", R.id.cc_cvv to "123", R.id.cc_first_name to "Ana", R.id.cc_last_name to "Novak")
        // Ticking tokenize saves the card, and the test checks this on the server once the payment
        // method screen is shown again.
        act.findViewById<View>(R.id.tokenize_checkbox).performClick()
        act.findViewById<View>(R.id.submit_button).tap()
        act.until { act.findViewById<AutoCompleteTextView?>(R.id.country_input)?.adapter != null } // form set up once countries load
        act.fill(R.id.email_input to email, R.id.street_input to "Dunajska 5", R.id.city_input to "Ljubljana", R.id.zip_input to "1000", R.id.country_input to "Slovenia")
        // The submit button becomes clickable only once the filled address passes the form's
        // checks.
        act.until { act.findViewById<View>(R.id.submit_button).isClickable }
        act.findViewById<View>(R.id.submit_button).tap()
        act.until { act.dest() == R.id.exchangePaymentMethodFragment && act.text(R.id.payment_card_amount) == "€60.91" }
        assertEquals("•••• 1111", act.text(R.id.payment_card_number))
        assertEquals("visa", server.state.user(email).cardTokens.single().get("card_type").asString)
        act.findViewById<View>(R.id.buy_button).tap()
        act.confirm3DSecure()
        act.until { act.dest() == R.id.exchangeSuccessFragment }
        assertEquals(0, BigDecimal("0.002").compareTo(balance(email, 1)))
        assertEquals(0, BigDecimal.ZERO.compareTo(balance(email, 10)))
        // The reservation's own key and the offer it points to differ: the offer is stored under
        // its own id, and the reservation key is not an offer.
        val (reference, res) = reservation(email)
        assertEquals("done", res.get("state").asString)
        assertTrue(server.state.offers.containsKey(res.get("offer").asString))
        assertFalse(server.state.offers.containsKey(reference))
    }

    @Test
    fun instantBuyFromTheDashboardOfAPresetAmountWithTheSavedCard() {
        val email = "instant@wallet.example"
        login(email, mapOf(10 to "0"), card = true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val slider = main.get().findViewById<InstantBuySlider>(R.id.instant_buy_slider)
        // Looked up again on each call, since the slider's children may change as it scrolls.
        fun hundred() = (0 until slider.childCount).map { slider.getChildAt(it) }.first { (it as? TextView)?.text == "100" }
        TestBackend.await { (0 until slider.childCount).any { (slider.getChildAt(it) as? TextView)?.text == "100" } }
        var x = 400f
        // The press starts at x = 400 px; the drag below moves x left toward the marker.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100f, 0))
        repeat(60) { i -> // drag left until the €100 mark sits on the selection marker (80dp)
            val d = hundred().translationX - 80f * slider.resources.displayMetrics.density
            // return@repeat only ends this iteration. Once within 1 px, the remaining iterations
            // recompute d and skip the move unless the label has drifted.
            if (i > 0 && Math.abs(d) < 1) return@repeat
            x -= d.coerceIn(-20f, 20f)
            // Event times rise by 10 ms per step, so the gesture reads as a slow drag.
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 10L * i + 10, MotionEvent.ACTION_MOVE, x, 100f, 0))
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, x, 100f, 0))
        // Lets the slider settle on its mark before the selection is read.
        main.get().frames()
        assertEquals(2, slider.selectedAmount)
        main.get().findViewById<View>(R.id.buy_button).performClick()
        TestBackend.await { shadowOf(main.get()).peekNextStartedActivity() != null }
        // The buy screen is built from the intent MainActivity started, so the preset amount has
        // to travel in that intent.
        val act = Robolectric.buildActivity(BuyCryptoActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        act.pick("Ethereum")
        assertEquals(2, act.findViewById<InstantBuySlider>(R.id.instant_buy_slider).selectedAmount)
        act.findViewById<View>(R.id.preview_button).tap()
        // The instant amount skips the numpad, and the card is charged exactly €100.00.
        act.until { act.dest() == R.id.exchangePaymentMethodFragment && act.text(R.id.payment_card_amount) == "€100.00" }
        assertEquals("•••• 4242", act.text(R.id.payment_card_number))
        act.findViewById<View>(R.id.buy_button).tap()
        act.confirm3DSecure()
        act.until { act.dest() == R.id.exchangeSuccessFragment }
        assertEquals(0, BigDecimal("0.04925").compareTo(balance(email, 2)))
        // The reservation stores the euro amount as a string and is compared by value.
        assertEquals(0, BigDecimal("100").compareTo(BigDecimal(reservation(email).value.get("amount").asString)))
        main.pause().stop().destroy() // its local broadcast receivers would outlive the test
    }

    /**
     * Starts the sell screen the way the wallet does, with a Balance in the "balance" extra giving
     * the BTC amount held.
     */
    private fun sell(email: String, btc: String) = Robolectric.buildActivity(SellCryptoActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SellCryptoActivity::class.java).putExtra("balance", Balance(1, btc, 0.0))
    ).setup().get()

    @Test
    fun sellHalfOfBalanceForEuroToken() {
        val email = "sellhalf@wallet.example"
        login(email, mapOf(1 to "0.01", 10 to "0"))
        val act = sell(email, "0.01")
        // Waits for the available balance to appear, because the amount input is set up and reset
        // to 0 only after that.
        act.until { !act.text(R.id.available_balance).isNullOrEmpty() } // the input is set up (and reset to 0) last
        act.findViewById<View>(R.id.sell_half_button).performClick()
        // Worked numbers: half of 0.01 BTC is 0.005 BTC, worth €150, and the €2.25 fee leaves
        // €147.75.
        act.until { act.text(R.id.fiat_display) == "€147.75" && act.findViewById<View>(R.id.next_button).isClickable && netIdle() }
        act.findViewById<View>(R.id.next_button).tap()
        // netIdle makes sure both preview requests have returned before the fee text is read.
        act.until { act.dest() == R.id.previewSellFragment && act.text(R.id.received_amount) == "€147.75" && netIdle() } // both previews (view + resume) back
        assertEquals(act.getString(R.string.incl_amount_fee, "€2.25"), act.text(R.id.fee_amount))
        act.findViewById<View>(R.id.sell_button).performClick()
        act.until { act.dest() == R.id.exchangeSuccessFragment }
        assertEquals("€147.75", act.text(R.id.crypto_amount))
        // Half the BTC is gone and the received euros land in the currency 10 balance.
        assertEquals(0, BigDecimal("0.005").compareTo(balance(email, 1)))
        assertEquals(0, BigDecimal("147.75").compareTo(balance(email, 10)))
    }

    @Test
    fun sellMoreThanBalanceOrBelowMinimumShowsErrors() {
        login("sellbounds@wallet.example", mapOf(1 to "0.01"))
        val act = sell("sellbounds@wallet.example", "0.01")
        act.until { !act.text(R.id.available_balance).isNullOrEmpty() } // the input is set up (and reset to 0) last
        act.type("0.02")
        // Entering more than the held 0.01 BTC shows a message that names the balance.
        act.until { act.text(R.id.info_text)?.contains("0.01") == true }
        assertFalse(act.findViewById<View>(R.id.next_button).isClickable)
        // Four '<' presses erase "0.02", and ".0005" is typed in its place.
        act.type("<<<<.0005") // 0.0005 BTC = €15
        act.until { act.text(R.id.info_text)?.startsWith(act.getString(R.string.amount_is_minimum_amount, "").trim()) == true }
        assertFalse(act.findViewById<View>(R.id.next_button).isClickable)
    }
}
