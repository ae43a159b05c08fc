package com.dranetor.app.ui.exchange

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.ui.components.NumpadInput
import com.dranetor.app.util.AppPrefs
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExchangeTest {
    private val server get() = TestBackend.server

    @Before
    fun reset() {
        GlobalStorage.token = null
        GlobalStorage.clearCache()
        AppPrefs.canUseCreditCard = true
    }

    private fun login(email: String, balances: Map<Int, String>, card: Boolean = false) {
        TestBackend.newUser(email, balances)
        if (card) server.state.user(email).cardTokens.add(JsonParser.parseString(
            """{"id":"tok-$email","card_type":"visa","card_number":"**** 4242","first_name":"A","last_name":"B","card_exp_date":"12/2030"}""").asJsonObject)
        TestBackend.login(email, "Secret123!")
        AppPrefs.email = email
    }

    private fun Activity.until(done: () -> Boolean) = try { TestBackend.await(done = done) } catch (e: IllegalStateException) {
        throw AssertionError("at ${dest()?.let { resources.getResourceEntryName(it) }}: ${texts(window.decorView)}", e)
    }
    private fun balance(email: String, currency: Int) = server.state.user(email).balance(currency)
    private fun Activity.dest() = Navigation.findNavController(this, R.id.nav_view).currentDestination?.id
    private fun Activity.text(id: Int) = findViewById<TextView?>(id)?.text?.toString()
    private fun View.tap() { assertTrue("not clickable", isClickable); performClick(); TestBackend.await { true } }
    private fun Activity.type(digits: String) = findViewById<NumpadInput>(R.id.numpad).let { pad ->
        digits.forEach { c -> pad.getChildAt(when (c) { '.' -> 9; '0' -> 10; '<' -> 11; else -> c - '1' }).performClick(); TestBackend.await { true } }
    }
    private fun Activity.frames() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); TestBackend.await { true } }

    private fun buy(instant: Boolean = false, index: Int = -1) = Robolectric.buildActivity(BuyCryptoActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), BuyCryptoActivity::class.java).putExtra("instantBuy", instant).putExtra("selectedAmount", index)
    ).setup().get()

    private fun Activity.pick(name: String) {
        TestBackend.await { (findViewById<RecyclerView?>(R.id.currency_list)?.childCount ?: 0) > 0 }
        val list = findViewById<RecyclerView>(R.id.currency_list)
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).any { t -> t.startsWith("$name (") } }.performClick()
        TestBackend.await { true }
    }

    private fun texts(v: View): List<String> = (v as? TextView)?.let { listOf(it.text.toString()) }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()

    private fun webView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { webView(g.getChildAt(it)) }.firstOrNull() }

    /** Plays the card issuer: the customer confirms on the 3-D Secure page and the browser lands on success. */
    private fun Activity.confirm3DSecure() {
        TestBackend.await { dest() == R.id.card3DSecureWebviewFragment }
        val web = webView(window.decorView)!!
        val auth = shadowOf(web).lastLoadedUrl
        OkHttpClient().newCall(Request.Builder().url("$auth/success").build()).execute().close()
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
        act.until { act.text(R.id.info_text)?.startsWith(act.getString(R.string.amount_is_minimum_amount, "").trim()) == true }
        assertFalse(act.findViewById<View>(R.id.next_button).isClickable)
        act.type("<<<<<<1") // 1 BTC = €30000
        act.until { act.text(R.id.info_text) == act.getString(R.string._300_is_daily_limit) }
        assertFalse(act.findViewById<View>(R.id.next_button).isClickable)
        // On the euro side the bounds are inclusive: €1000 passes.
        act.findViewById<View>(R.id.switch_button).performClick()
        act.frames()
        act.type("<<<<<<<<1000")
        act.until { act.findViewById<View>(R.id.next_button).isClickable }
    }

    @Test
    fun buyWithEuroTokenBalanceMovesBothBalances() {
        val email = "buyeurt@wallet.example"
        login(email, mapOf(10 to "250"))
        val act = buy()
        act.pick("Ethereum")
        act.findViewById<View>(R.id.next_button).performClick()
        act.until { act.dest() == R.id.amountInputFragment }
        act.type("0.05") // €100
        act.until { act.text(R.id.fiat_display) == "€101.52" && act.findViewById<View>(R.id.next_button).isClickable }
        act.findViewById<View>(R.id.next_button).tap()
        act.until { act.dest() == R.id.exchangePaymentMethodFragment && act.text(R.id.euro_token_amount) == "€101.52" }
        act.findViewById<View>(R.id.euro_token_container).performClick()
        act.findViewById<View>(R.id.buy_button).tap()
        act.until { act.dest() == R.id.exchangeSuccessFragment }
        assertEquals(0, BigDecimal("0.05").compareTo(balance(email, 2)))
        assertEquals(0, BigDecimal("148.48").compareTo(balance(email, 10).setScale(2, java.math.RoundingMode.HALF_UP)))
    }

    @Test
    fun buyWithEuroTokenSpentMeanwhileShowsTheServerError() {
        val email = "buyspent@wallet.example"
        login(email, mapOf(10 to "250"))
        val act = buy()
        act.pick("Ethereum")
        act.findViewById<View>(R.id.next_button).performClick()
        act.until { act.dest() == R.id.amountInputFragment }
        act.type("0.05")
        act.until { act.text(R.id.fiat_display) == "€101.52" && act.findViewById<View>(R.id.next_button).isClickable }
        act.findViewById<View>(R.id.next_button).tap()
        act.until { act.dest() == R.id.exchangePaymentMethodFragment && act.text(R.id.euro_token_amount) == "€101.52" }
        server.state.user(email).balances[10] = BigDecimal("10")
        act.findViewById<View>(R.id.euro_token_container).performClick()
        act.findViewById<View>(R.id.buy_button).tap()
        act.until { act.dest() == R.id.buyCryptoErrorFragment }
        assertEquals("Insufficient balance.", act.text(R.id.error_message))
        assertEquals(0, BigDecimal.ZERO.compareTo(balance(email, 2)))
    }

    private fun sell(email: String, btc: String) = Robolectric.buildActivity(SellCryptoActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SellCryptoActivity::class.java).putExtra("balance", Balance(1, btc, 0.0))
    ).setup().get()

    @Test
    fun sellHalfOfBalanceForEuroToken() {
        val email = "sellhalf@wallet.example"
        login(email, mapOf(1 to "0.01", 10 to "0"))
        val act = sell(email, "0.01")
        act.until { act.findViewById<View?>(R.id.sell_half_button) != null && act.text(R.id.info_text) != null }
        act.findViewById<View>(R.id.sell_half_button).performClick()
        act.until { act.text(R.id.fiat_display) == "€147.75" && act.findViewById<View>(R.id.next_button).isClickable }
        act.findViewById<View>(R.id.next_button).tap()
        act.until { act.dest() == R.id.previewSellFragment && act.text(R.id.received_amount) == "€147.75" }
        assertEquals(act.getString(R.string.incl_amount_fee, "€2.25"), act.text(R.id.fee_amount))
        act.findViewById<View>(R.id.sell_button).performClick()
        act.until { act.dest() == R.id.exchangeSuccessFragment }
        assertEquals("€147.75", act.text(R.id.crypto_amount))
        assertEquals(0, BigDecimal("0.005").compareTo(balance(email, 1)))
        assertEquals(0, BigDecimal("147.75").compareTo(balance(email, 10)))
    }

    @Test
    fun sellMoreThanBalanceOrBelowMinimumShowsErrors() {
        login("sellbounds@wallet.example", mapOf(1 to "0.01"))
        val act = sell("sellbounds@wallet.example", "0.01")
        act.until { act.findViewById<View?>(R.id.numpad) != null && act.text(R.id.info_text) != null }
        act.type("0.02")
        act.until { act.text(R.id.info_text)?.contains("0.01") == true }
        assertFalse(act.findViewById<View>(R.id.next_button).isClickable)
        act.type("<<<<.0005") // 0.0005 BTC = €15
        act.until { act.text(R.id.info_text)?.startsWith(act.getString(R.string.amount_is_minimum_amount, "").trim()) == true }
        assertFalse(act.findViewById<View>(R.id.next_button).isClickable)
    }
}
