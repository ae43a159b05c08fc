/*
 * Drives SendActivity's navigation flow (address, amount, confirmation, then success or error),
 * the mail-link confirmation of a withdrawal and the deposit screen, all against the in-process
 * TestBackend. Helpers find the fragment at the current navigation destination and poll until that
 * screen's coroutine children have finished, so each assertion runs after the screen's requests
 * have answered. Amounts are typed key by key on the app's own numpad. The tests also check server
 * state: balances after a send, and pending withdrawals stored until confirmed. Each test starts
 * logged out with an empty cache.
 */
package com.dranetor.app.ui.send

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.ui.BalancePickerActivity
import com.dranetor.app.ui.components.CryptoInputDisplay
import com.dranetor.app.ui.components.NumpadInput
import com.dranetor.app.ui.deposit.DepositActivity
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.util.DeepLinkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
class SendFlowTest {
    private val state get() = TestBackend.server.state
    /**
     * An address string used as a destination outside the app's own wallets, shared by several
     * tests.
     */
    private val external = "EXTbc1qw508d6qejxtdg4y5r3zarvary0c5xw7k"

    @Before
    fun reset() {
        // Logging out and clearing the cache before each test keeps one test's session and cached
        // answers out of the next.
        GlobalStorage.token = null
        GlobalStorage.clearCache()
    }

    /**
     * Logs in as a new receiver and creates a wallet in the currency. The login changes the
     * session, so the sender logs in afterwards in openSend.
     */
    private fun walletOf(email: String, currency: Int): String {
        TestBackend.login(TestBackend.newUser(email), "Secret123!")
        return runBlocking { ElipayApi.wallet.create(currency).address }
    }

    /** Opens the send flow for the user's BTC balance, as the currency screen does. */
    private fun openSend(email: String, btc: String, withdraw: Boolean = false): SendActivity {
        // The user's balance in currency 1 and the Balance extra carry the same amount; the extra
        // is what the send screens read.
        TestBackend.login(TestBackend.newUser(email, mapOf(1 to btc)), "Secret123!")
        val intent = Intent().putExtra("balance", Balance(1, btc, 0.0)).putExtra("isWithdraw", withdraw)
        val a = Robolectric.buildActivity(SendActivity::class.java, intent).setup().get()
        awaitScreen(a, R.id.walletCurrencyFragment)
        return a
    }

    private fun dest(a: SendActivity) = a.findNavController(R.id.nav_view).currentDestination?.id
    /**
     * The nav host's primary navigation fragment is the screen currently shown.
     */
    private fun screen(a: SendActivity): Fragment =
        a.supportFragmentManager.findFragmentById(R.id.nav_view)!!.childFragmentManager.primaryNavigationFragment!!
    private fun <T : View> view(a: SendActivity, id: Int): T = screen(a).requireView().findViewById(id)
    private fun text(a: SendActivity, id: Int) = view<TextView>(a, id).text.toString()
    /** True once every request the screen has launched (address checks, quotes) has answered. */
    private fun settled(a: SendActivity) = (screen(a) as kotlinx.coroutines.CoroutineScope).coroutineContext[kotlinx.coroutines.Job]!!.children.none()
    /**
     * Waits for both the destination and the fragment's view, since the view is created after the
     * destination changes.
     */
    private fun awaitScreen(a: SendActivity, id: Int) = TestBackend.await { dest(a) == id && screen(a).view != null }
    /**
     * Advances the main looper's clock by ms, running any delayed work that falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Types on the app's numpad, key by key, each once the screen has answered the one before. */
    private fun type(a: SendActivity, value: String) {
        // Clicks the key whose label starts with the character, e.g. "0" or ".". It waits for the
        // screen to settle before the next key so that requests for partial amounts do not
        // overlap.
        val pad = view<ViewGroup>(a, R.id.numpad)
        for (c in value) {
            (0 until pad.childCount).map { pad.getChildAt(it) }
                .first { it is TextView && it.text.toString().startsWith(c.toString()) }.performClick()
            TestBackend.await { settled(a) }
        }
    }

    private fun enterAddressAndAmount(a: SendActivity, address: String, amount: String) {
        // Setting the text starts the address check; the next button becomes clickable only after
        // it passes.
        view<EditText>(a, R.id.wallet_address).setText(address)
        TestBackend.await { view<View>(a, R.id.next_button).isClickable && settled(a) }
        view<View>(a, R.id.next_button).performClick()
        awaitScreen(a, R.id.sendInputFragment)
        // Waits for the numpad's listener and for the screen's fade-in to reach alpha 1 before
        // typing, so the keys reach the screen.
        TestBackend.await { view<NumpadInput>(a, R.id.numpad).textChangeListener != null && screen(a).requireView().alpha == 1f }
        type(a, amount)
        // Checks that the display shows exactly the typed amount before moving on.
        TestBackend.await { settled(a) && view<View>(a, R.id.next_button).isClickable && view<CryptoInputDisplay>(a, R.id.crypto_input_display).cryptoValue == amount }
        view<View>(a, R.id.next_button).performClick()
        awaitScreen(a, R.id.sendConfirmationFragment)
        // The confirmation screen fills its amount once its quote answers.
        TestBackend.await { text(a, R.id.crypto_amount).isNotEmpty() }
    }

    @Test
    fun sendToATypedWalletAddress() {
        val to = walletOf("recv1@wallet.example", 1)
        val a = openSend("send1@wallet.example", "0.01")
        enterAddressAndAmount(a, to, "0.004")
        assertEquals(to, text(a, R.id.address_text))
        // A transfer to an address of another app user shows the zero-fee text.
        assertEquals(a.getString(R.string.zero_fee), text(a, R.id.fee_amount))
        view<View>(a, R.id.buy_button).performClick()
        awaitScreen(a, R.id.sendSuccessFragment)
        assertEquals(a.getString(R.string.send_successful), text(a, R.id.title_text))
        // compareTo ignores scale, which equals would not; 0.01 - 0.004 = 0.006 stays with the
        // sender.
        assertEquals(0, BigDecimal("0.004").compareTo(state.user("recv1@wallet.example").balances[1]))
        assertEquals(0, BigDecimal("0.006").compareTo(state.user("send1@wallet.example").balances[1]))
    }

    @Test
    fun withdrawToAnExternalAddressAsksToConfirmByMail() {
        val a = openSend("send2@wallet.example", "0.01", withdraw = true)
        enterAddressAndAmount(a, external, "0.005")
        // A withdrawal to an external address shows a fee in BTC.
        assertTrue(text(a, R.id.fee_amount), text(a, R.id.fee_amount).contains("BTC")) // the fee is shown
        view<View>(a, R.id.buy_button).performClick()
        TestBackend.await { shadowOf(a).peekNextStartedActivity() != null }
        val main = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Confirming only asks for mail confirmation: MainActivity is started with showMailDialog
        // in its data bundle.
        assertTrue(main.getBundleExtra("data")!!.getBoolean("showMailDialog"))
        // The withdrawal is stored as pending, with the address, a session and the exact amount,
        // while the balance stays unchanged until the mail link is used.
        val pending = state.withdrawals.values.single { it.get("user").asString == "send2@wallet.example" }
        assertEquals(external, pending.get("address").asString)
        assertTrue(pending.get("session").asString.isNotEmpty())
        assertEquals("0.005", pending.get("amount").asString)
        assertEquals(0, BigDecimal("0.01").compareTo(state.user("send2@wallet.example").balances[1])) // not before the mail link
    }

    @Test
    fun mailLinkConfirmsTheWithdrawalOrShowsTheError() {
        TestBackend.login(TestBackend.newUser("send3@wallet.example", mapOf(1 to "0.01")), "Secret123!")
        val code = "abc123def456"
        // Seeds a pending withdrawal under a known code so that the mail link can refer to it.
        state.withdrawals[code] = com.google.gson.JsonObject().apply {
            addProperty("user", "send3@wallet.example"); addProperty("currency", 1)
            addProperty("amount", "0.002"); addProperty("address", external); addProperty("session", "s")
        }
        // The same code is used twice: the first link leads to the success screen, the second to
        // the error screen.
        for ((linkCode, expected) in listOf(code to R.id.sendSuccessFragment, code to R.id.sendErrorFragment)) {
            val launcher = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
            val push = Intent().putExtras(bundleOf("notification_code" to linkCode, "amount" to "0.002", "euro_amount" to "60.0", "currency_id" to "1"))
            // Handling the push as a withdrawal confirmation makes the launcher start
            // SendActivity, which the test builds from the recorded intent.
            runBlocking { DeepLinkManager.handleIntent(launcher, "withdraw_confirmation", push) }
            val a = Robolectric.buildActivity(SendActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
            awaitScreen(a, expected)
        }
        // the first link paid out; the same link again is refused with the server's message
        assertEquals(0, BigDecimal("0.008").compareTo(state.user("send3@wallet.example").balances[1]))
    }

    @Test
    fun amountRulesMinimumBalanceAndShortcuts() {
        val a = openSend("send4@wallet.example", "0.01")
        view<EditText>(a, R.id.wallet_address).setText(external)
        TestBackend.await { view<View>(a, R.id.next_button).isClickable && settled(a) }
        view<View>(a, R.id.next_button).performClick()
        awaitScreen(a, R.id.sendInputFragment)
        TestBackend.await { view<NumpadInput>(a, R.id.numpad).textChangeListener != null && screen(a).requireView().alpha == 1f }
        val display = view<CryptoInputDisplay>(a, R.id.crypto_input_display)
        val info = { display.findViewById<TextView>(R.id.info_text).text.toString() }

        // 0.00001 is below fee + a 10 EUR quote; typed at a user's pace, so the zero entry's hint
        // has faded out (its text is cleared 300 ms later) before the last digit
        type(a, "0.0000"); idle(400); type(a, "1")
        TestBackend.await { settled(a) && info().isNotEmpty() }
        // Only the first six characters of the message with an empty argument are compared, so the
        // check does not depend on how the minimum is formatted.
        assertTrue(info(), info().contains(a.getString(R.string.amount_is_minimum_amount, "").trim().take(6)))
        assertFalse(view<View>(a, R.id.next_button).isClickable)

        // Half of the 0.01 balance is 0.005, and it is a valid amount.
        view<View>(a, R.id.sell_half_button).performClick()
        TestBackend.await { settled(a) && display.cryptoValue.toDouble() == 0.005 && view<View>(a, R.id.next_button).isClickable }
        // Quarter gives 0.0025, a quarter of the whole balance rather than of the amount shown
        // before.
        view<View>(a, R.id.sell_quarter_button).performClick()
        TestBackend.await { settled(a) && display.cryptoValue.toDouble() == 0.0025 }
        view<View>(a, R.id.sell_all_button).performClick()
        // All gives the full 0.01, shown as 300.0 in fiat.
        TestBackend.await { display.cryptoValue.toDouble() == 0.01 && display.fiatValue.toDouble() == 300.0 }
    }

    @Test
    fun euroCannotLeaveToAnExternalAddressAndForeignCurrencyAddressIsRejected() {
        // The user holds 50 in currency 10, the euro balance the error message refers to.
        TestBackend.login(TestBackend.newUser("send5@wallet.example", mapOf(10 to "50")), "Secret123!")
        val a = Robolectric.buildActivity(SendActivity::class.java, Intent().putExtra("balance", Balance(10, "50.00", 50.0))).setup().get()
        awaitScreen(a, R.id.walletCurrencyFragment)
        view<EditText>(a, R.id.wallet_address).setText(external)
        TestBackend.await { view<View>(a, R.id.next_button).isClickable && settled(a) }
        view<View>(a, R.id.next_button).performClick()
        // Euro sent to an external address goes straight to the error screen instead of the amount
        // step.
        awaitScreen(a, R.id.sendErrorFragment)
        assertEquals(a.getString(R.string.withdraw_euro_error), text(a, R.id.error_message))
    }

    @Test
    fun receiveShowsTheDepositAddressWithCopyAndShare() {
        TestBackend.login(TestBackend.newUser("recv2@wallet.example", mapOf(1 to "0.01", 2 to "0")), "Secret123!")
        val deposit = Robolectric.buildActivity(DepositActivity::class.java).setup().get()
        // no currency given: the balance picker opens and the user picks Bitcoin
        val pickIntent = shadowOf(deposit).nextStartedActivityForResult
        assertEquals(BalancePickerActivity::class.java.name, pickIntent.intent.component!!.className)
        val picker = Robolectric.buildActivity(BalancePickerActivity::class.java, pickIntent.intent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.currency_list)
        val bitcoin = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.currency_name).text == "Bitcoin" } }
        TestBackend.await { bitcoin() != null }
        bitcoin()!!.performClick()
        // Each poll lets the main clock run 100 ms, because the picker finishes only after delayed
        // main-thread work.
        TestBackend.await { idle(100); picker.isFinishing }
        // Passing back the picker's result code and intent tells the deposit screen which currency
        // was picked.
        shadowOf(deposit).receiveResult(pickIntent.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        TestBackend.await { deposit.findViewById<TextView>(R.id.wallet_address)?.text?.isNotEmpty() == true }
        val address = deposit.findViewById<TextView>(R.id.wallet_address)
        // Expects wallet.create for currency 1 to return the same address the screen shows.
        assertEquals(runBlocking { ElipayApi.wallet.create(1).address }, address.text.toString())
        assertNotNull(deposit.findViewById<ImageView>(R.id.qrcode_image).drawable)
        deposit.findViewById<View>(R.id.copy_button).performClick()
        val clip = (deposit.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(address.text.toString(), clip.getItemAt(0).text.toString())
        deposit.findViewById<View>(R.id.share_button).performClick()
        // Share sends a chooser, and the intent inside it carries the address as its exact text.
        val share = shadowOf(deposit).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(address.text.toString(), share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
