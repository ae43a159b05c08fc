/*
 * Robolectric tests cover the wallet screens of the app against TestBackend's in-process server.
 * Each test creates its own user with the balances and KYC level it needs and logs in. It may then
 * seed movements, payments or card tokens straight into server.state before opening a screen and
 * polling until the expected text appears. build and start create activities from an intent,
 * started waits for and consumes the next activity an activity launched, and dialog and
 * awaitDialog search the whole fragment tree for a shown DialogFragment. The local await reports
 * what the screen held when a wait gives up, and reset undoes the shared GlobalStorage and
 * AppPrefs state between tests.
 */
package com.dranetor.app.ui.wallet

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.ui.TransactionDetailsActivity
import com.dranetor.app.ui.deposit.SepaDepositActivity
import com.dranetor.app.ui.exchange.BuyCryptoActivity
import com.dranetor.app.ui.exchange.BuyEuroTokenDialog
import com.dranetor.app.ui.exchange.CurrencyInfoActivity
import com.dranetor.app.ui.kyc.KycStatusActivity
import com.dranetor.app.ui.kycNew.UnlockKycDialog
import com.dranetor.app.ui.loyalty.receipt.UploadReceiptActivity
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.main.wallet.BuyCryptoDialog
import com.dranetor.app.ui.main.wallet.CardInfoActivity
import com.dranetor.app.ui.main.wallet.CryptoCurrencyAdapter
import com.dranetor.app.ui.main.wallet.FilterDialog
import com.dranetor.app.ui.main.wallet.NoCardDialog
import com.dranetor.app.ui.main.wallet.RemoveCardDialog
import com.dranetor.app.ui.main.wallet.StableCurrencyAdapter
import com.dranetor.app.ui.send.SendActivity
import com.dranetor.app.util.AppPrefs
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import java.time.ZoneOffset
import java.time.ZonedDateTime

/** The wallet tab, a currency's hub, the transaction history with its filter and details, the saved card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class WalletTest {
    /**
     * A getter rather than a stored value, so each use reads TestBackend.server as it is at that
     * moment.
     */
    private val server get() = TestBackend.server

    @Before
    fun reset() {
        GlobalStorage.token = null
        GlobalStorage.clearCache()
        // One test switches card payments off, so each test starts with them on again.
        AppPrefs.canUseCreditCard = true
    }

    /**
     * TestBackend.await signals a failed wait with IllegalStateException. Here that becomes an
     * AssertionError whose message also carries info(), such as the names a list showed, so the
     * failure says what the screen held.
     */
    private fun await(info: () -> Any?, done: () -> Boolean) =
        try { TestBackend.await(done = done) } catch (e: IllegalStateException) { throw AssertionError("${e.message}: ${info()}") }

    /**
     * The login replaces the current session, so a test that logs in twice works as the second
     * user from then on.
     */
    private fun login(email: String, balances: Map<Int, String>, kyc: String = "tier1") {
        TestBackend.newUser(email, balances, kyc)
        TestBackend.login(email, "Secret123!")
    }

    /**
     * This writes a movement for the user straight into the server state without going through the
     * app. It returns the JsonObject so callers can add fields such as datetime or read its id.
     */
    private fun tx(email: String, currency: Int, amount: String, type: Int, side: Int, extra: JsonObject? = null) =
        server.state.move(server.state.user(email), currency, BigDecimal(amount), type, side, extra)

    /**
     * This returns the controller, not the activity, so callers such as wallet() can pause and
     * resume it later. setClass points whatever intent is passed at A.
     */
    private inline fun <reified A : Activity> build(intent: Intent = Intent()) = Robolectric.buildActivity(A::class.java,
        intent.setClass(RuntimeEnvironment.getApplication(), A::class.java)).setup()
    private inline fun <reified A : Activity> start(intent: Intent = Intent()): A = build<A>(intent).get()

    private fun wallet() = build<MainActivity>(Intent().putExtra("fragment", R.id.nav_transactions))
    private fun openWallet() = wallet().get()

    /**
     * This waits until the activity has started something, then pops that intent, so each launch
     * can be read only once.
     */
    private fun started(a: Activity): String? { TestBackend.await { shadowOf(a).peekNextStartedActivity() != null }; return shadowOf(a).nextStartedActivity.component?.className }

    /**
     * The activity form returns null for a missing view, while the View form below throws on one.
     */
    private fun FragmentActivity.text(id: Int) = findViewById<TextView?>(id)?.text?.toString()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ViewGroup.kids() = (0 until childCount).map { getChildAt(it) }
    /**
     * Flattens a view tree in pre-order with the view itself first.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.kids()?.flatMap { it.all() } ?: emptyList())
    private fun View.withText(text: String) = all().first { (it as? TextView)?.text?.toString() == text }
    /**
     * Collecting nested child fragments lets dialog find a DialogFragment shown from a fragment
     * inside a fragment, not only one at the activity level.
     */
    private fun Fragment.tree(): List<Fragment> = listOf(this) + childFragmentManager.fragments.flatMap { it.tree() }
    private fun <T : DialogFragment> FragmentActivity.dialog(type: Class<T>): T? =
        supportFragmentManager.fragments.flatMap { it.tree() }.filterIsInstance(type).firstOrNull()
    /**
     * This waits for the fragment's Dialog to exist, meaning it has been shown and not merely
     * added.
     */
    private fun <T : DialogFragment> FragmentActivity.awaitDialog(type: Class<T>): T { TestBackend.await { dialog(type)?.dialog != null }; return dialog(type)!! }

    @Test
    fun balancesShowTotalAndGridAndOpenTheHub() {
        login("balances@wallet.example", mapOf(10 to "250", 1 to "0.01", 6 to "100"))
        val wallet = wallet()
        val main = wallet.get()
        // The total of €552.00 is €250 of Euro Token plus €300 for 0.01 BTC plus €2.00 for the 100
        // units of currency 6.
        await({ main.text(R.id.total_crypto_value) }) { main.text(R.id.total_crypto_value) == "€552.00" }
        val grid = main.findViewById<RecyclerView>(R.id.crypto_currency_list)
        TestBackend.await { grid.kids().any { it.text(R.id.currency_balance) == "€300.00" } }
        // Each of the gift row, the single stable row and the single crypto row must show only its
        // own name, code and amount. A null entry marks a view that kind of row lacks.
        fun rowsKeepTheirOwnTexts(giftValue: String) { // each list row and the gift row show their own values
            fun row(list: Int) = main.findViewById<RecyclerView>(list).laidOut().singleOrNull()
            fun shown() = listOf(main.findViewById(R.id.goc_gift_container), row(R.id.stable_currency_list), row(R.id.crypto_currency_list))
                .map { row -> listOf(R.id.currency_name, R.id.currency_code, R.id.balance_amount).map { row?.findViewById<TextView?>(it)?.text?.toString() } }
            val expected = listOf(listOf(null, "in GoCG", giftValue), listOf("Euro Token", null, "€250.00"), listOf("Bitcoin", "in BTC", null))
            await({ shown() }) { shown() == expected }
        }
        rowsKeepTheirOwnTexts("€2.00")
        // A reward part claimed meanwhile shows on the next visit (a new screen: the old one showed €2.00) ...
        server.state.user("balances@wallet.example").balances[6] = BigDecimal("106")
        val bar = main.findViewById<BottomNavigationView>(R.id.bottom_nav)
        // Switching to the dashboard and back builds a new wallet screen, which must load the new
        // balance rather than keep the old €2.00.
        bar.selectedItemId = R.id.nav_dashboard
        bar.selectedItemId = R.id.nav_transactions
        rowsKeepTheirOwnTexts("€2.12")
        // ... and on coming back from another screen, when the lists already show their rows as the wallet reloads.
        server.state.user("balances@wallet.example").balances[6] = BigDecimal("112")
        // Pausing and resuming makes the wallet reload while its lists already hold rows, which is
        // the case this step checks.
        wallet.pause().resume()
        rowsKeepTheirOwnTexts("€2.24")

        // With one crypto balance the grid has a single cell; clicking it opens the hub with that
        // Balance, currency 1.
        main.findViewById<RecyclerView>(R.id.crypto_currency_list).kids().single().performClick()
        val hub = shadowOf(main).nextStartedActivity
        assertEquals(CurrencyInfoActivity::class.java.name, hub.component!!.className)
        assertEquals(1, hub.getParcelableExtra<Balance>("balance")!!.currency)
    }

    @Test
    fun rowsBoundJustBeforeTheirListShrinksShowTheBalanceTheyWereBoundTo() {
        login("shrink@wallet.example", mapOf(10 to "250", 1 to "0.01"))
        val main = openWallet()
        val list = main.findViewById<RecyclerView>(R.id.stable_currency_list)
        val grid = main.findViewById<RecyclerView>(R.id.crypto_currency_list)
        TestBackend.await { list.kids().any { it.text(R.id.balance_amount) == "€250.00" } && grid.kids().any { it.text(R.id.currency_balance) == "€300.00" } }
        val euros = list.adapter as StableCurrencyAdapter
        val cryptos = grid.adapter as CryptoCurrencyAdapter
        // Holders are created and bound by hand at position 0, outside the RecyclerView, so the
        // list never rebinds them.
        val row = euros.createViewHolder(list, 0).also { euros.bindViewHolder(it, 0) }
        val cell = cryptos.createViewHolder(grid, 0).also { cryptos.bindViewHolder(it, 0) }
        euros.balances = emptyList()
        cryptos.balances = emptyList()
        // After both adapters lose their balances and pending work runs, the hand-bound holders
        // must still show the values they were bound to.
        TestBackend.await { true }
        assertEquals(listOf("€250.00", "€300.00"), listOf(row.itemView.text(R.id.balance_amount), cell.itemView.text(R.id.currency_balance)))
    }

    private fun hub(balance: Balance) = start<CurrencyInfoActivity>(Intent().putExtra("balance", balance))
        .also { a -> TestBackend.await { (a.findViewById<LinearLayout?>(R.id.action_list)?.childCount ?: 0) > 0 } }

    /**
     * Only children holding an action_text count as action rows, so other views in the list don't
     * shift the indexes the tests click.
     */
    private fun CurrencyInfoActivity.rows() = findViewById<LinearLayout>(R.id.action_list).kids().filter { it.findViewById<View?>(R.id.action_text) != null }

    @Test
    fun hubListsActionsAndSendsFromAPositiveBalance() {
        login("hub@wallet.example", mapOf(1 to "0.01"))
        val hub = hub(Balance(1, "0.01000000", 300.0))
        assertEquals("€300.00", hub.text(R.id.currency_euro_balance))
        assertEquals(3, hub.rows().size)
        // The second action row starts SendActivity when the balance is positive and the user is
        // at tier1.
        hub.rows()[1].performClick()
        assertEquals(SendActivity::class.java.name, started(hub))
    }

    @Test
    fun hubGatesActionsOnKycAndOffersFundingAtZero() {
        login("gate@wallet.example", mapOf(1 to "0"), kyc = "registered")
        val blocked = hub(Balance(1, "0", 0.0))
        // At KYC level "registered" the same row shows UnlockKycDialog instead of starting a
        // screen.
        blocked.rows()[1].performClick()
        blocked.awaitDialog(UnlockKycDialog::class.java)
        server.state.user("gate@wallet.example").verificationInProgress = true
        // Dropping the cached kycStatus makes the next click ask the server again and see the
        // verification in progress, which leads to KycStatusActivity.
        GlobalStorage.clear("kycStatus")
        blocked.rows()[0].performClick()
        assertEquals(KycStatusActivity::class.java.name, started(blocked))

        // Clearing the cache before the second login keeps data cached for the first user out of
        // the next checks.
        GlobalStorage.clearCache()
        login("zero@wallet.example", mapOf(1 to "0", 10 to "0"))
        val zero = hub(Balance(1, "0", 0.0))
        zero.rows()[1].performClick()
        // A zero balance makes the same row offer BuyCryptoDialog.
        zero.awaitDialog(BuyCryptoDialog::class.java)

        val eur = hub(Balance(10, "0.00", 0.0))
        // The Euro Token hub has two action rows and no sell button.
        assertEquals(2, eur.rows().size)
        assertEquals(View.GONE, eur.findViewById<View>(R.id.sell_button).visibility)
        eur.findViewById<View>(R.id.buy_button).performClick()
        eur.awaitDialog(BuyEuroTokenDialog::class.java)
        // With card payments off, buy skips the dialog and starts the SEPA deposit screen.
        AppPrefs.canUseCreditCard = false
        eur.findViewById<View>(R.id.buy_button).performClick()
        assertEquals(SepaDepositActivity::class.java.name, started(eur))
    }

    private fun openHistory(): Pair<MainActivity, RecyclerView> {
        val main = openWallet()
        // The view pager appears only once the wallet fragment has loaded. Page 1 is set without
        // smooth scrolling, and the transaction list exists only after that page is created.
        TestBackend.await { main.findViewById<ViewPager2?>(R.id.view_pager) != null }
        main.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(1, false)
        TestBackend.await { main.findViewById<RecyclerView?>(R.id.transaction_list) != null }
        return main to main.findViewById(R.id.transaction_list)
    }

    /** The rows as the next frame lays them out (the last answers may have changed the list since the last frame). */
    private fun RecyclerView.laidOut(): List<View> {
        measure(0, 0); layout(0, 0, 1000, 3000) // as the other list tests lay their lists out
        return kids()
    }
    /**
     * Rows without a transaction_name, such as notes, are skipped rather than counted as empty
     * names.
     */
    private fun RecyclerView.names() = laidOut().mapNotNull { it.findViewById<TextView?>(R.id.transaction_name)?.text?.toString() }
    /**
     * This checks the children as they are, without a layout pass, and matches text at any depth
     * in each row.
     */
    private fun RecyclerView.shows(text: String) = kids().any { it.all().any { v -> (v as? TextView)?.text == text } }

    private fun filterBy(main: MainActivity, vararg chips: String) {
        TestBackend.await { main.findViewById<View>(R.id.filter_button).hasOnClickListeners() } // set once the currencies are in
        main.findViewById<View>(R.id.filter_button).performClick()
        // This waits until the sheet's view exists, since the chips are looked up inside it.
        TestBackend.await { main.dialog(FilterDialog::class.java)?.view != null }
        val sheet = main.dialog(FilterDialog::class.java)!!.requireView()
        // Each chip is found by its label and clicked once, in the given order.
        chips.forEach { sheet.withText(it).performClick() }
        sheet.findViewById<View>(R.id.apply_button).performClick()
    }

    @Test
    fun historyListsTransactionsWithMonthHeaders() {
        val email = "history@wallet.example"
        login("payee@wallet.example", emptyMap())
        // The payee's wallet address is created under the payee's session, before the history user
        // logs in and takes over.
        val payee = runBlocking { ElipayApi.wallet.create(1).address }
        login(email, mapOf(10 to "100", 1 to "0.01"))
        // Forty days always reaches past the current month, so this movement falls in an earlier
        // month than today's entries.
        val earlier = ZonedDateTime.now(ZoneOffset.UTC).minusDays(40)
        tx(email, 1, "0.002", 1, 1).addProperty("datetime", earlier.toInstant().toString())
        // the same month a year before starts its own month
        tx(email, 1, "0.003", 1, 1).addProperty("datetime", earlier.minusYears(1).toInstant().toString())
        // The transfer of 0.001 BTC at €300 per 0.01 BTC is worth €30.00, the amount the second
        // row must show.
        runBlocking { ElipayApi.payment.makeTransfer("session", "0.001", 1, payee) }
        // The extra object carries the store name, which the list shows as the row's name.
        tx(email, 10, "5", 0, 0, JsonObject().apply { addProperty("store", "Corner Shop"); addProperty("amount_euro", "5") })
        val (_, list) = openHistory()
        await({ list.names() }) { list.names().size == 4 && list.names().all { it.isNotEmpty() } }
        assertEquals("Corner Shop", list.names()[0])
        val rows = list.laidOut()
        assertEquals("€30.00", rows[1].text(R.id.euro_amount)) // the transfer's euro value at the rate
        val headers = rows.map { list.layoutManager!!.getTopDecorationHeight(it) > 0 }
        // The store payment and the transfer share the current month, so only the first of them
        // has a header. The 40-day-old row and the row from a year before each start a month of
        // their own.
        assertEquals(listOf(true, false, true, true), headers)
    }

    @Test
    fun filterByActionAndCurrencyThenClear() {
        val email = "filter@wallet.example"
        login(email, mapOf(10 to "100", 1 to "0.01", 2 to "1"))
        tx(email, 1, "0.002", 1, 1)
        tx(email, 2, "0.1", 1, 1)
        tx(email, 1, "0.001", 5, 0)
        val (main, list) = openHistory()
        await({ list.names() }) { list.names().size == 3 }
        // Selecting the received chip and Bitcoin leaves one of the three seeded movements.
        filterBy(main, main.getString(R.string.received_currencies), "Bitcoin")
        await({ list.names() }) { list.names().size == 1 }
        // The summary joins the chosen action with the currency's code, separated by ", ".
        assertEquals(main.getString(R.string.received_currencies) + ", BTC", main.text(R.id.search_text))
        // With a filter set, the filter button clears it rather than opening the sheet, and the
        // summary returns to the "all" text.
        main.findViewById<View>(R.id.filter_button).performClick()
        await({ list.names() }) { list.names().size == 3 }
        assertEquals(main.getString(R.string.all), main.text(R.id.search_text))
    }

    @Test
    fun emptyHistoryAndEmptyFilterResultShowTheirNotes() {
        login("empty@wallet.example", mapOf(1 to "0.01"))
        val (main, list) = openHistory()
        // With no movements the list shows its empty note as a row.
        TestBackend.await { list.shows(main.getString(R.string.main1_no_transactions)) }
        tx("empty@wallet.example", 1, "0.002", 1, 1)
        filterBy(main, main.getString(R.string.withdraws))
        // A filter that matches nothing shows a different note from an empty history.
        TestBackend.await { list.shows(main.getString(R.string.main1_no_filtered_transactions)) }
    }

    @Test
    fun exchangesShowWithTheirOfferAndFilterAsSold() {
        login("exchange@wallet.example", mapOf(10 to "100", 1 to "0.01"))
        runBlocking {
            // The two confirmed offers, BTC to Euro Token and back, show as four rows, two of
            // which the sold filter keeps.
            ElipayApi.exchange.confirmOffer(ElipayApi.exchange.previewOffer(1, 10, amountFrom = "0.001").offer_id!!)
            ElipayApi.exchange.confirmOffer(ElipayApi.exchange.previewOffer(10, 1, amountFrom = "30").offer_id!!)
        }
        val (main, list) = openHistory()
        await({ list.names() }) { list.names().size == 4 && list.names().all { it.isNotEmpty() } }
        filterBy(main, main.getString(R.string.sold_currencies))
        await({ list.names() }) { list.names().size == 2 }
        assertTrue(main.getString(R.string.sold_currency, "BTC") in list.names())
    }

    @Test
    fun paymentOpensDetailsWithItsReward() {
        login("details@wallet.example", mapOf(10 to "100"))
        // deepCopy leaves the "1001" fixture unchanged while the copy gets a new id and Pending
        // status for makePayment to pay.
        server.state.payments["7601"] = server.state.payments["1001"]!!.deepCopy().apply { addProperty("id", "7601"); addProperty("status", "Pending") }
        runBlocking { ElipayApi.payment.makePayment("7601", 10, "12.50") }
        val (main, list) = openHistory()
        TestBackend.await { list.names().isNotEmpty() }
        // The first row with a transaction_name is the payment itself, skipping rows that have
        // none.
        list.laidOut().first { it.findViewById<View?>(R.id.transaction_name) != null }.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(TransactionDetailsActivity::class.java.name, intent.component!!.className)
        val details = start<TransactionDetailsActivity>(intent)
        // The reward item appears after the details load, and the bill button then opens
        // UploadReceiptActivity.
        TestBackend.await { details.findViewById<View>(R.id.reward_item).visibility == View.VISIBLE }
        assertEquals("€12.50", details.text(R.id.crypto_amount))
        assertEquals(details.getString(R.string.claim_rewards), details.text(R.id.name))
        details.findViewById<View>(R.id.bill_button).performClick()
        assertEquals(UploadReceiptActivity::class.java.name, started(details))
    }

    @Test
    fun detailsOpenedFromANotificationGoBackToMain() {
        login("notified@wallet.example", mapOf(1 to "0.01"))
        // The id of the seeded movement fetches the transaction through the API, as the screen
        // would get it when opened from a notification.
        val id = tx("notified@wallet.example", 1, "0.002", 1, 1).get("id").asInt
        val transaction = runBlocking { ElipayApi.transaction.getTransaction(id = id) }.single()
        // With isNotification set, the bill button is hidden and back starts MainActivity instead
        // of only finishing.
        val details = start<TransactionDetailsActivity>(Intent().putExtra("transaction", transaction).putExtra("isNotification", true))
        await({ details.text(R.id.crypto_amount) }) { details.text(R.id.crypto_amount) == "0.002 BTC" }
        assertEquals(View.GONE, details.findViewById<View>(R.id.bill_button).visibility)
        details.onBackPressed()
        assertEquals(MainActivity::class.java.name, started(details))
    }

    /**
     * The icon's click listener is set only after the wallet has loaded, so this waits for it
     * before the test clicks.
     */
    private fun cardIcon(main: MainActivity) = main.findViewById<View>(R.id.card_icon).also { TestBackend.await { shadowOf(it).onClickListener != null } }

    @Test
    fun cardShortcutWithoutCardOffersToBuy() {
        login("nocard@wallet.example", mapOf(10 to "10"))
        val main = openWallet()
        cardIcon(main).performClick()
        // With no saved card tokens the icon opens NoCardDialog, whose buy button starts
        // BuyCryptoActivity.
        main.awaitDialog(NoCardDialog::class.java).innerView.findViewById<View>(R.id.buy_crypto_button).performClick()
        assertEquals(BuyCryptoActivity::class.java.name, started(main))
    }

    @Test
    fun savedCardIsShownAndRemoved() {
        val email = "card@wallet.example"
        login(email, mapOf(10 to "10"))
        // The card token goes straight into server state, so the app finds it on its next request.
        server.state.user(email).cardTokens.add(JsonObject().apply {
            addProperty("id", "ref-1"); addProperty("card_type", "visa"); addProperty("card_number", "**** 4242")
            addProperty("first_name", "Ana"); addProperty("last_name", "Novak"); addProperty("card_exp_date", "12/2030")
        })
        val main = openWallet()
        cardIcon(main).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CardInfoActivity::class.java.name, intent.component!!.className)
        val card = start<CardInfoActivity>(intent)
        await({ card.text(R.id.name_text) }) { card.text(R.id.name_text) == "Ana Novak" }
        assertTrue(card.text(R.id.number_text)!!.endsWith("4242"))
        // An expiry stored as "12/2030" shows as "12/30".
        assertEquals("12/30", card.text(R.id.date_text))
        card.findViewById<View>(R.id.remove_card_button).performClick()
        val dialog = card.awaitDialog(RemoveCardDialog::class.java).innerView
        dialog.findViewById<View>(R.id.remove_button).performClick()
        // The close button shows only after removal finishes, and by then the server holds no card
        // token for the user.
        TestBackend.await { dialog.findViewById<View>(R.id.close_button).visibility == View.VISIBLE }
        assertTrue(server.state.user(email).cardTokens.isEmpty())
        dialog.findViewById<View>(R.id.close_button).performClick()
        assertTrue(card.isFinishing)
    }
}
