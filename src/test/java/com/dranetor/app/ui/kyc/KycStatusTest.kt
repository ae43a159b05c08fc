/*
 * Checks how the app turns the backend's KYC status into a KycTier, and which screen follows from
 * it: KycStatusActivity for each tier, the account rank screen, the dashboard banner and the
 * unlock prompt. Each check creates a user with a unique email at a named kyc level, optionally
 * edits that user's server record, and then reads the status through GlobalStorage or opens the
 * screens involved. started() takes the next activity the app launched from the shadow application
 * and checks its class; open() builds that activity from the same intent, so tests follow the
 * app's own navigation. setUp resets the cached status and the preference flags, because these are
 * global and outlive each test.
 */
package com.dranetor.app.ui.kyc

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.WebViewActivity
import com.dranetor.app.ui.deposit.DepositActivity
import com.dranetor.app.ui.kycNew.BookCallActivity
import com.dranetor.app.ui.kycNew.KycAccountRankActivity
import com.dranetor.app.ui.kycNew.KycNewActivity
import com.dranetor.app.ui.kycNew.UnlockKycDialog
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.phone_verification.PhoneVerificationActivity
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.KycTier
import com.dranetor.app.util.canUseElipay
import com.dranetor.app.util.launchAction
import com.dranetor.app.util.launchSettingsAction
import com.dranetor.app.util.statusID
import com.dranetor.stubs.backend.State
import com.google.gson.JsonObject
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class KycStatusTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        GlobalStorage.clearCache(); GlobalStorage.hasDeposited = false
        AppPrefs.tier2Shown = false; AppPrefs.kycStatus = null
    }

    /** The screen the app's actions start from (callers pass their activity). */
    private val host by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** A fresh logged-in account at [kyc]; [edit] changes it on the stand-in first. */
    private fun user(kyc: String, edit: State.User.() -> Unit = {}) = TestBackend.newUser("status${System.nanoTime()}@wallet.example", kyc = kyc)
        .also { TestBackend.login(it, "Secret123!"); TestBackend.server.state.user(it).edit() }
    /**
     * Adds one purchase to the user's history. In these tests, spending "30" leaves €70.00 of the
     * €100.00 tier-1 limit.
     */
    private fun State.User.spent(euros: String) = transactions.add(JsonObject().apply {
        addProperty("transaction_type", 0); addProperty("amount", euros); addProperty("currency", 10) })
    /**
     * Clears the cached status so that GlobalStorage fetches it again for whichever user is logged
     * in now.
     */
    private fun kycStatus() = runBlocking { GlobalStorage.clear("kycStatus"); GlobalStorage.getKycStatus() }

    /** The next screen the app starts, once it has started one; it must be a [c]. */
    private fun started(c: Class<*>): Intent { var i: Intent? = null
        TestBackend.await { shadowOf(app).nextStartedActivity?.also { i = it } != null }
        assertEquals(c.name, i!!.component?.className); return i!! }
    /**
     * Builds the activity from the intent the app launched, so its extras match what the app sent.
     */
    private fun <T : Activity> open(c: Class<T>) = Robolectric.buildActivity(c, started(c)).setup().get()
    private fun status(tier: KycTier) = KycStatusActivity.start(host, tier).let { open(KycStatusActivity::class.java) }
    private fun booking() = assertEquals("https://booking.example/", started(WebViewActivity::class.java).getStringExtra("url"))
    /**
     * performClick alone would leave the resulting network and looper work pending, so click
     * drains it.
     */
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); TestBackend.await { true } }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The main screen once its dashboard shows the KYC banner [title] (its network work has settled). */
    private fun dashboard(title: String) = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main ->
        TestBackend.await { main.findViewById<TextView?>(R.id.kycTitle)?.text?.toString() == title }
        // Empties the queue of launches made while the dashboard loaded, so that later started()
        // calls see only what the test itself triggers.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    @Test
    fun tier1StatusScreenOffersTheCallAndSendsAnUnverifiedPhoneToVerification() {
        user("tier1")
        val main = dashboard(app.getString(R.string.kyc_status_title_you_have_limit, "100"))
        click(main, R.id.kycLayout)
        val screen = open(KycStatusActivity::class.java)
        // Opening from the tier-1 banner passes TIER1DEPOSIT in the "status" extra.
        assertEquals(KycTier.TIER1DEPOSIT, screen.intent.getSerializableExtra("status"))
        assertEquals(screen.getString(R.string.you_are_close_to_limit), text(screen, R.id.title_text))
        click(screen, R.id.positive_button)
        // The verification screen is told not to offer cancel; the default true makes a missing
        // extra fail the check.
        assertFalse(started(PhoneVerificationActivity::class.java).getBooleanExtra("showCancel", true))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun eachOtherTierShowsItsScreenAndAction() {
        // Showing the TIER2 screen records in AppPrefs that it has been shown.
        val unlocked = status(KycTier.TIER2).also { assertTrue(AppPrefs.tier2Shown) }
        click(unlocked, R.id.positive_button)
        started(DepositActivity::class.java); assertTrue(unlocked.isFinishing)
        click(status(KycTier.DECLINED), R.id.ok_button); started(KycNewActivity::class.java)
        // The verification screen has no positive button; its negative button only closes it.
        val checking = status(KycTier.VERIFICATION).also { assertNull(it.findViewById<View?>(R.id.positive_button)) }
        click(checking, R.id.negative_button); assertTrue(checking.isFinishing)
        // With the phone verified, the TIER2DECLINED action goes to the booking page instead of
        // phone verification.
        user("tier1") { phoneVerified = true }
        click(status(KycTier.TIER2DECLINED), R.id.ok_button); booking()
    }

    @Test
    fun tierFollowsTheBackendStatus() {
        user("registered") { verificationInProgress = true }
        // A verification in progress maps to VERIFICATION and blocks the wallet. Its launch action
        // opens the status screen for that tier.
        kycStatus().also { assertEquals(KycTier.VERIFICATION, it.statusID()); assertFalse(it.canUseElipay()) }
            .launchAction()!!.invoke(host)
        assertEquals(KycTier.VERIFICATION, open(KycStatusActivity::class.java).intent.getSerializableExtra("status"))
        user("tier1") { spent("30") }; assertEquals(KycTier.TIER1PURCHASED, kycStatus().statusID())
        // Having deposited moves a tier-1 user to the screen titled unlock_more_credit.
        user("tier1"); GlobalStorage.hasDeposited = true
        kycStatus().launchAction()!!.invoke(host)
        assertEquals(app.getString(R.string.unlock_more_credit), text(open(KycStatusActivity::class.java), R.id.title_text))
        user("tier2"); assertEquals(KycTier.TIER2, kycStatus().statusID())
        // Once the TIER2 screen has been shown, the status has no launch action.
        AppPrefs.tier2Shown = true; assertNull(kycStatus().launchAction())
        // a declined account's banner, before and after its deposits were unlocked
        GlobalStorage.clear("kycStatus"); user("registered") { declined = true }; dashboard(app.getString(R.string.kyc_status_title_check_email))
        GlobalStorage.clear("kycStatus"); user("tier1") { declined = true }; dashboard(app.getString(R.string.video_identification_failed))
    }

    /** The rank screen inflates its layout once the status and profile have arrived. */
    private fun loaded(rank: Activity) = rank.also { TestBackend.await { rank.findViewById<View?>(R.id.subtitle_text) != null } }

    @Test
    fun rankScreenShowsTheLimitLeftAndBooksTheCall() {
        user("tier1") { spent("30"); phoneVerified = true }
        kycStatus().launchSettingsAction().invoke(host)
        val rank = loaded(open(KycAccountRankActivity::class.java))
        assertEquals(rank.getString(R.string.you_have_left_of_the_limit, "€70.00", "€100.00") + "\n" +
            rank.getString(R.string.book_a_call_to_jump), text(rank, R.id.subtitle_text))
        // The tier-1 user has one pending step listed for rank 2.
        assertEquals(1, rank.findViewById<RecyclerView>(R.id.rv_pending_rank2).adapter!!.itemCount)
        click(rank, R.id.btn_rank2)
        click(open(BookCallActivity::class.java), R.id.positive_button); booking()
    }

    @Test
    fun tier2RankScreenShowsTheMonthlyLimitAndDoneCloses() {
        user("tier2")
        KycAccountRankActivity.launch(host)
        val rank = loaded(open(KycAccountRankActivity::class.java))
        // A tier-2 user has spent nothing, so all of the €15,000.00 limit is left.
        assertEquals(rank.getString(R.string.you_have_left_of_the_limit, "€15,000.00", "€15,000.00"), text(rank, R.id.subtitle_text))
        assertEquals(rank.getString(R.string.rank_2), text(rank, R.id.label_rank1))
        assertEquals(View.GONE, rank.findViewById<View>(R.id.rv_pending_rank2).visibility)
        click(rank, R.id.btn_rank2); assertTrue(rank.isFinishing)
    }

    /** The end of the KYC flow: the tier-1 screen's button leads to the account rank fragment. */
    private fun rankAfterKyc(): KycNewActivity {
        user("tier1")
        val kyc = Robolectric.buildActivity(KycNewActivity::class.java).setup().get()
        val nav = Navigation.findNavController(kyc, R.id.nav_view)
        nav.navigate(R.id.tier1CompleteFragment); TestBackend.await { true }
        click(kyc, R.id.next_button)
        assertEquals(R.id.kycAccountRank, nav.currentDestination?.id)
        return kyc
    }

    @Test
    fun rankAfterKycSendsAnUnverifiedPhoneToVerificationOrLaterToMain() {
        val kyc = rankAfterKyc()
        // The phone is unverified, so the rank-2 button sends the user to phone verification and
        // closes the flow.
        click(kyc, R.id.btn_rank2)
        started(PhoneVerificationActivity::class.java); assertTrue(kyc.isFinishing)
        click(rankAfterKyc(), R.id.later_button); started(MainActivity::class.java)
    }

    @Test
    fun unlockPromptRunsItsActionAndThenDismissesItself() {
        user("registered")
        val main = dashboard(app.getString(R.string.claim_5e_gift))
        // Index 1 of the floating menu raises the unlock prompt on the dashboard.
        main.onRFACItemIconClick(1, RFACLabelItem())
        var prompt: UnlockKycDialog? = null
        TestBackend.await { main.supportFragmentManager.fragments.filterIsInstance<UnlockKycDialog>().firstOrNull()?.also { prompt = it } != null }
        // The status is fetched again, so the KycNewActivity launch comes only after that request
        // returns.
        GlobalStorage.clear("kycStatus") // the status is fetched again, so the action waits for the network
        prompt!!.innerView.findViewById<View>(R.id.close_button).performClick()
        started(KycNewActivity::class.java)
        // The prompt removes itself after running its action.
        TestBackend.await { !prompt!!.isAdded }
    }
}
