/*
 * Drives the rewards tab and the loyalty claim screens under Robolectric against the in-process
 * TestBackend server, and checks both the text the screens show and the amounts the server stores.
 * Most tests share one setup path: userWithReward seeds a user whose paid payment leaves a reward,
 * mainOn opens MainActivity on a tab, and rows or awaitClock poll until answers that arrive
 * asynchronously have been bound into views. Robolectric only records the activities a screen
 * starts. Each test takes the next recorded intent, builds that activity itself, and passes
 * results back with receiveResult so the calling screen's flow can go on. Every test first clears
 * the login and cache, then logs in as the user it needs.
 */
package com.dranetor.app.ui.rewards

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.profile.ProfileData
import com.dranetor.app.ui.PaymentDetailsActivity
import com.dranetor.app.ui.RingFillView
import com.dranetor.app.ui.TransactionDetailsActivity
import com.dranetor.app.ui.loyalty.ClaimRewardActivity
import com.dranetor.app.ui.loyalty.ReferralAdapter
import com.dranetor.app.ui.loyalty.RateExperienceActivity
import com.dranetor.app.ui.loyalty.answer.LoyaltyAnswerActivity
import com.dranetor.app.ui.loyalty.receipt.ImageViewActivity
import com.dranetor.app.ui.loyalty.receipt.UploadReceiptActivity
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.main.rewards.RewardsListActivity
import com.dranetor.app.util.formatMoney
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import java.time.Instant
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class RewardsTest {
    /**
     * A getter rather than a stored value, so each use reads TestBackend.server as it is at that
     * moment.
     */
    private val server get() = TestBackend.server

    @Before
    fun setUp() {
        // Clearing the token and the cache before each test keeps an earlier test's session or
        // cached answers from leaking into this one; each test then logs in itself.
        GlobalStorage.token = null
        GlobalStorage.clearCache()
    }

    /** A new user who paid a fresh copy of payment 1001, which leaves a purchase reward (3 x 0.04) to claim. */
    private fun userWithReward(email: String, paymentId: String) {
        // Gives the new user a balance of 100 in currency 10, which covers the 12.50 paid in that
        // currency below.
        TestBackend.newUser(email, mapOf(10 to "100"))
        // Deep-copies template payment 1001 so that setting a new id and Pending status leaves the
        // template untouched; each test passes its own id so that the loyalty records stay apart.
        server.state.payments[paymentId] = server.state.payments["1001"]!!.deepCopy().apply {
            addProperty("id", paymentId); addProperty("status", "Pending")
        }
        TestBackend.login(email, "Secret123!")
        runBlocking { ElipayApi.payment.makePayment(paymentId, 10, "12.50") }
    }

    /**
     * Reads how much of one reward part is still unclaimed on the server, e.g. left(3001, "photo")
     * reads remaining.photo_amount_real; "0" means that part has been claimed.
     */
    private fun left(paymentId: Int, part: String) = server.state.loyalty[paymentId]!!.getAsJsonObject("remaining").get(part + "_amount_real").asString

    /**
     * Starts MainActivity with the "fragment" extra naming the tab and drives it through setup; it
     * returns the controller rather than the activity so that a test can recreate it.
     */
    private fun mainOn(tab: Int): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("fragment", tab)).setup()

    /**
     * The rewards screen is the first child fragment of whatever main_view hosts; dialogs it shows
     * are then looked up in its own child fragment manager.
     */
    private fun rewardsTab(main: MainActivity): Fragment =
        main.supportFragmentManager.findFragmentById(R.id.main_view)!!.childFragmentManager.fragments.first()

    /** The rows the list shows once [count] rows holding [id] are laid out (not the loader row) and each row is [shown]. */
    private fun rows(list: RecyclerView, count: Int, id: Int, shown: (View) -> Boolean = { true }): List<View> {
        // Robolectric does not lay the list out by itself, so each poll measures and lays it out
        // at a fixed 1000 x 3000 to turn adapter items into child views. It waits until exactly
        // count children exist and every one holds id and passes shown; a loader row lacks id, so
        // it fails the check.
        TestBackend.await { list.measure(0, 0); list.layout(0, 0, 1000, 3000)
            list.childCount == count && (0 until count).all { list.getChildAt(it).let { row -> row.findViewById<View?>(id) != null && shown(row) } } }
        list.measure(0, 0); list.layout(0, 0, 1000, 3000) // binds what the last answers changed
        return (0 until count).map { list.getChildAt(it) }
    }

    /** Like TestBackend.await, but lets the main clock run too (the screens pause with delay()). */
    private fun awaitClock(done: () -> Boolean) = TestBackend.await { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); done() }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun claimsAPurchaseRewardThroughReceiptPhotoAndAnswer() {
        // Payment 3001's reward is 0.12 GoC, three parts of 0.04 (photo, answer, rating), which
        // the pending row shows as its subtitle.
        userWithReward("claim@wallet.example", "3001")
        val main = mainOn(R.id.nav_loyalty).get()
        val pending = rows(main.findViewById(R.id.pending_list), 1, R.id.subtitle)[0]
        assertEquals("0.12 GoC", text(pending, R.id.subtitle))
        pending.performClick()
        lateinit var dialog: DialogFragment
        // The reward dialog is added asynchronously under tag "crd" in the rewards screen's child
        // fragment manager; the poll captures it only once its dialog is actually showing.
        TestBackend.await { (rewardsTab(main).childFragmentManager.findFragmentByTag("crd") as DialogFragment?)?.also { dialog = it }?.dialog?.isShowing == true }
        assertEquals("0.12 GoC", dialog.dialog!!.findViewById<TextView>(R.id.reward_amount).text.toString())
        dialog.dialog!!.findViewById<View>(R.id.button_claim).performClick()

        // The claim button only records an intent; building ClaimRewardActivity from it makes that
        // activity start the receipt upload step at once during setup.
        val claimIntent = shadowOf(main).nextStartedActivity
        val claim = Robolectric.buildActivity(ClaimRewardActivity::class.java, claimIntent).setup().get()
        val uploadIntent = shadowOf(claim).nextStartedActivity
        assertEquals(UploadReceiptActivity::class.java.name, uploadIntent.component!!.className)
        val upload = Robolectric.buildActivity(UploadReceiptActivity::class.java, uploadIntent).setup().get()
        // The camera hands its picture to the app's callback.
        upload.onBitmapReady(Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888))
        // The confirm button exists only after the picture has been processed, so clicking earlier
        // would fail.
        TestBackend.await { upload.findViewById<View?>(R.id.ok_button) != null }
        upload.findViewById<View>(R.id.ok_button).performClick()
        TestBackend.await { upload.isFinishing }
        // After the upload is confirmed, the server has zeroed the photo part.
        assertEquals("0", left(3001, "photo"))
        // Returning the upload's result code to the claim screen makes it start the next step, the
        // question.
        shadowOf(claim).receiveResult(uploadIntent, shadowOf(upload).resultCode, null)

        val answerIntent = shadowOf(claim).nextStartedActivity
        assertEquals(LoyaltyAnswerActivity::class.java.name, answerIntent.component!!.className)
        val answer = Robolectric.buildActivity(LoyaltyAnswerActivity::class.java, answerIntent).setup().get()
        TestBackend.await { answer.findViewById<TextView?>(R.id.question_text)?.text?.isNotEmpty() == true }
        assertEquals("How was the service?", text(answer.window.decorView, R.id.question_text))
        // The question offers three answers, and the first one is picked.
        val answers = rows(answer.findViewById(R.id.answer_list), 3, R.id.answer_text)
        answers[0].performClick()
        answer.findViewById<View>(R.id.send_button).performClick()
        // The answer screen waits with delay() before it shows the reward, so the main clock has
        // to run as well.
        awaitClock { answer.findViewById<View?>(R.id.reward_amount) != null }
        // 0.08 is the photo part plus the answer part, 2 x 0.04, which is everything claimed so
        // far.
        assertEquals("0.08 GoC", text(answer.window.decorView, R.id.reward_amount))
        assertEquals("0", left(3001, "answer"))
        answer.findViewById<View>(R.id.close_button).performClick()
        assertTrue(answer.isFinishing)
        shadowOf(claim).receiveResult(answerIntent, shadowOf(answer).resultCode, null)
        assertTrue(claim.isFinishing)
        // The claim screen finishes with result code 1 once both steps have returned to it.
        assertEquals(1, shadowOf(claim).resultCode)
        // the two claimed parts were credited: the rewards tab's total holds them
        val after = mainOn(R.id.nav_loyalty).get()
        // A fresh MainActivity reloads the credited total: 0.08, because the 0.04 rating part is
        // still unclaimed.
        TestBackend.await { text(after.window.decorView, R.id.tv_message) == "0.08 GoC" }
    }

    @Test
    fun claimsTheRemainingRewardByRatingTheExperience() {
        userWithReward("rate@wallet.example", "3002")
        runBlocking {
            // The answer goes straight through the API and the photo part is zeroed on the server,
            // which leaves only the rating. The claim screen therefore skips to
            // RateExperienceActivity.
            ElipayApi.loyalty.sendPaymentAnswer(3002, "Great", 3002)
        }
        server.state.loyalty[3002]!!.getAsJsonObject("remaining").addProperty("photo_amount_real", "0")
        val claim = Robolectric.buildActivity(ClaimRewardActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ClaimRewardActivity::class.java).putExtra("payment_id", 3002)).setup().get()
        // The claim screen starts its next screen only after loading the reward, so the test waits
        // for the recorded intent.
        TestBackend.await { shadowOf(claim).peekNextStartedActivity() != null }
        val rateIntent = shadowOf(claim).nextStartedActivity
        assertEquals(RateExperienceActivity::class.java.name, rateIntent.component!!.className)
        val rate = Robolectric.buildActivity(RateExperienceActivity::class.java, rateIntent).setup().get()
        rate.findViewById<View>(R.id.done_button).performClick()
        // Pressing done claims the rating part, which the server marks by zeroing socialrating.
        TestBackend.await { left(3002, "socialrating") == "0" }
        // The subtitle is filled only after the screen's delay(), so the clock has to run for it
        // to appear.
        awaitClock { text(rate.window.decorView, R.id.subtitle).isNotEmpty() }
        // A partial claim shows only the part just earned.
        assertEquals(rate.getString(R.string.second_half_of_the_reward), text(rate.window.decorView, R.id.subtitle))
        // 0.04 is the rating part alone, one third of the 0.12 reward.
        assertEquals("0.04 GoC", text(rate.window.decorView, R.id.reward_amount))
        rate.findViewById<View>(R.id.close_button).performClick()
        assertTrue(rate.isFinishing)
        shadowOf(claim).receiveResult(rateIntent, shadowOf(rate).resultCode, null)
        assertTrue(claim.isFinishing)
        assertEquals(1, shadowOf(claim).resultCode)
    }

    @Test
    fun showsRewardTotalsWithEachReferralCurrencysOwnEuroValue() {
        val email = TestBackend.newUser("totals@wallet.example")
        val user = server.state.user(email)
        val referral = JsonObject().apply { addProperty("type", "referral") }
        // Credits two referral rewards (currencies 3 and 1) and a loyalty reward of 1.5 in
        // currency 6; the assertions below show these as BCH, BTC and GoC.
        server.state.move(user, 3, BigDecimal("0.02"), 9, 1, referral)
        server.state.move(user, 1, BigDecimal("0.001"), 9, 1, referral)
        server.state.move(user, 6, BigDecimal("1.5"), 8, 1, JsonObject().apply { addProperty("type", "loyalty") })
        TestBackend.login(email, "Secret123!")
        val main = mainOn(R.id.nav_loyalty).get()
        val root = main.window.decorView
        // A visible BCH container signals that the totals have loaded and been bound.
        TestBackend.await { main.findViewById<View>(R.id.bch_container).visibility == View.VISIBLE }
        assertEquals("1.5 GoC", text(root, R.id.tv_message))
        // The BTC row and the BCH row each carry their own euro value.
        assertEquals("0.001 BTC", text(root, R.id.tv_message_invite))
        assertEquals("0.02 BCH", text(root, R.id.message_bch))
        // The expected euro values come from the server state's own conversion for each currency,
        // so the test holds no hard-coded rates.
        assertEquals(formatMoney(server.state.euro(BigDecimal("0.001"), 1)), text(root, R.id.tv_eur_convert_invite))
        assertEquals(formatMoney(server.state.euro(BigDecimal("0.02"), 3)), text(root, R.id.tv_eur_convert_bch))
    }

    @Test
    fun listsReferralsOrTheirEmptyState() {
        val referrer = server.state.user(TestBackend.newUser("referrer@wallet.example"))
        // one friend gave their names in KYC; the other gave none and earned the referrer 0.02 BCH
        TestBackend.login(TestBackend.newUser("friend@wallet.example"), "Secret123!")
        // The friend is linked to the referrer directly in server state; createProfile, run under
        // the friend's session, supplies the KYC names.
        server.state.user("friend@wallet.example").referredBy = referrer.referralCode
        ElipayApi.profile.createProfile(ProfileData(first_name = "Ana", last_name = "Novak")).execute()
        // The second referred user gets no profile, and the 0.02 credit in currency 3 carries
        // "referred" with that user's id so their row shows the earning.
        val nameless = server.state.user(TestBackend.newUser("nameless@wallet.example")).apply { referredBy = referrer.referralCode }
        server.state.move(referrer, 3, BigDecimal("0.02"), 9, 1, JsonObject().apply { addProperty("type", "referral"); addProperty("referred", nameless.id) })
        // Logs back in as the referrer, since the last login was the friend's.
        TestBackend.login(referrer.email, "Secret123!")
        val main = mainOn(R.id.nav_loyalty).get()
        // The invite reward button opens RewardsListActivity for referrals, and the test builds it
        // from the recorded intent.
        main.findViewById<View>(R.id.invite_reward_button).performClick()
        val list = Robolectric.buildActivity(RewardsListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The rows come before the currencies, and a row shows its status only once those arrive.
        val (row, earner) = rows(list.findViewById(R.id.reward_list), 2, R.id.user_name) { text(it, R.id.status).isNotEmpty() }
        assertEquals("Ana Novak", text(row, R.id.user_name))
        assertEquals(list.getString(R.string.joined_successfully), text(row, R.id.status))
        assertEquals("nameless@wallet.example", text(earner, R.id.user_name))
        assertEquals("+0.02 BCH", text(earner, R.id.btc_earned))
        // once the currency is gone from the list, the rows show nothing of the users they showed before
        val adapter = list.findViewById<RecyclerView>(R.id.reward_list).adapter as ReferralAdapter
        // Assigning a filtered list makes the adapter rebind with currency 3 missing, the currency
        // the earner's row depends on.
        adapter.currencies = adapter.currencies.filter { it.id != 3 }
        // The row is picked by the name it shows rather than by position.
        val shown = rows(list.findViewById(R.id.reward_list), 2, R.id.user_name).single { text(it, R.id.user_name) == "nameless@wallet.example" }
        assertEquals(listOf("", ""), listOf(text(shown, R.id.btc_earned), text(shown, R.id.status)))

        // A new user with no referrals, opened with type 1, gets the list's empty state instead of
        // rows.
        TestBackend.login(TestBackend.newUser("lonely@wallet.example"), "Secret123!")
        val empty = Robolectric.buildActivity(RewardsListActivity::class.java, Intent(main, RewardsListActivity::class.java).putExtra("type", 1)).setup().get()
        TestBackend.await { empty.findViewById<View>(R.id.no_invite_rewards).visibility == View.VISIBLE }
    }

    @Test
    fun purchaseRewardHistoryRowOpensItsTransaction() {
        userWithReward("history@wallet.example", "3003")
        // The answer and the rating are sent through the API and the photo part is zeroed, so the
        // history row reports that all rewards are claimed.
        runBlocking {
            ElipayApi.loyalty.sendPaymentAnswer(3003, "Great", 3003)
            ElipayApi.loyalty.sendPaymentRating(3003, 1)
        }
        server.state.loyalty[3003]!!.getAsJsonObject("remaining").addProperty("photo_amount_real", "0")
        val main = mainOn(R.id.nav_loyalty).get()
        main.findViewById<View>(R.id.reward_button).performClick()
        val list = Robolectric.buildActivity(RewardsListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val row = rows(list.findViewById(R.id.reward_list), 1, R.id.user_name)[0]
        assertEquals("Coffee Corner Center", text(row, R.id.user_name))
        // 0.08 is the answer and rating parts; the photo part was zeroed on the server, not
        // claimed.
        assertEquals("0.08 GoC", text(row, R.id.btc_earned))
        assertEquals(list.getString(R.string.all_rewards_claimed), text(row, R.id.reward_status))
        row.performClick()
        // The row opens its transaction asynchronously, so the test waits for the recorded intent.
        TestBackend.await { shadowOf(list).peekNextStartedActivity() != null }
        assertEquals(TransactionDetailsActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun invitesFriendsByCopyingOrSharingTheLinkAfterRecreation() {
        val email = TestBackend.newUser("invite@wallet.example")
        TestBackend.login(email, "Secret123!")
        // The expected invite link ends with the user's referral code as the server stores it.
        val link = "https://walletapp.example/r/" + server.state.user(email).referralCode
        val controller = mainOn(R.id.nav_loyalty)
        // The invite message is filled only after the referral terms load.
        TestBackend.await { controller.get().findViewById<TextView>(R.id.tv_message_invite).text.isNotEmpty() }
        // the referral value is in euros, paid out in BCH
        assertEquals(controller.get().getString(R.string.get_5_in_bitcoin_cash_for_every_added_friend_who_registers, "€", "5.0", "BCH"),
            controller.get().findViewById<TextView>(R.id.tv_message_invite).text.toString())
        controller.get().findViewById<View>(R.id.btn_invite_friends).performClick()
        // Waits until the invite dialog has been added, so that recreation has a dialog to
        // restore.
        TestBackend.await { rewardsTab(controller.get()).childFragmentManager.fragments.any { it is DialogFragment } }
        // Recreation destroys and rebuilds MainActivity; the fragment manager restores the dialog,
        // and the test checks that its buttons still work afterwards.
        controller.recreate()
        TestBackend.await { true }
        lateinit var invite: DialogFragment
        // The restored dialog belongs to the new activity's fragments, so it is looked up again
        // instead of reusing the old reference.
        TestBackend.await { (rewardsTab(controller.get()).childFragmentManager.fragments.firstOrNull { it is DialogFragment } as DialogFragment?)
            ?.also { invite = it }?.dialog?.isShowing == true }
        val dialog = invite.dialog!!
        dialog.findViewById<View>(R.id.button_copy).performClick()
        val clip = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clip.primaryClip!!.getItemAt(0).text.toString())
        dialog.findViewById<View>(R.id.share_button).performClick()
        val share = shadowOf(controller.get()).nextStartedActivity
        // Share wraps its intent in a chooser; the wrapped intent's text carries the link.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(link))
    }

    @Test
    fun paymentDetailsShowTheClaimTimerAndOpenTheReceipt() {
        userWithReward("details@wallet.example", "3004")
        // A 40 x 60 JPEG is uploaded as the bill photo, so the photo part is credited before the
        // details screen opens.
        val receipt = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        runBlocking { ElipayApi.loyalty.sendPhoto(3004, okhttp3.MultipartBody.Part.createFormData("bill_photo", "receipt.jpeg",
            receipt.toByteArray().toRequestBody())) }
        val details = Robolectric.buildActivity(PaymentDetailsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PaymentDetailsActivity::class.java).putExtra("payment_id", 3004)).setup().get()
        TestBackend.await { details.findViewById<View?>(R.id.eli_earned) != null }
        val root = details.window.decorView
        // 0.04 is the photo part earned out of the 0.12 total, which leaves 0.08 to claim.
        assertEquals("0.04 / 0.12 ELI", text(root, R.id.eli_earned))
        assertEquals("Claim 0.08 ELI more", text(root, R.id.claim_text))
        // The reward was created moments ago, so about 11 full hours remain and the ring is nearly
        // full; the next test backdates a reward by 13 hours to get past the window.
        assertTrue(text(root, R.id.time_limit_text).startsWith("Time limit: 11 h"))
        assertTrue(details.findViewById<RingFillView>(R.id.time_left).progress > 0.99f)
        // a background given to the timer ring is drawn under the ring, not over it
        val drawn = mutableListOf<String>()
        details.findViewById<RingFillView>(R.id.time_left).apply {
            // Each override only records its call: drawing the background adds "background" and
            // drawing the ring's arc adds "ring", so the list shows the order.
            background = object : ColorDrawable(Color.WHITE) { override fun draw(canvas: Canvas) { drawn += "background" } }
        }.draw(object : Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            override fun drawArc(oval: RectF, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) { drawn += "ring" }
        })
        assertEquals(listOf("background", "ring"), drawn)
        details.findViewById<View>(R.id.bill_button).performClick()
        val image = shadowOf(details).nextStartedActivity
        assertEquals(ImageViewActivity::class.java.name, image.component!!.className)
        // The bill button opens the image viewer on the server's image URL for payment 3004.
        assertTrue(image.getStringExtra("image_url")!!.endsWith("payment/image/3004"))
        val viewer = Robolectric.buildActivity(ImageViewActivity::class.java, image).setup().get().findViewById<ImageView>(R.id.image_view)
        TestBackend.await { viewer.drawable != null }
        assertTrue(viewer.drawable.intrinsicHeight > viewer.drawable.intrinsicWidth) // the uploaded 40 x 60 receipt
    }

    @Test
    fun paymentDetailsShowTheLostRewardAfterTheClaimWindow() {
        userWithReward("expired@wallet.example", "3005")
        // Moves the reward's creation 13 hours back, as an ISO instant cut to whole seconds, which
        // puts it past the claim window.
        server.state.loyalty[3005]!!.addProperty("created", Instant.now().minus(13, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString())
        val details = Robolectric.buildActivity(PaymentDetailsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PaymentDetailsActivity::class.java).putExtra("payment_id", 3005)).setup().get()
        TestBackend.await { details.findViewById<View?>(R.id.eli_lost) != null }
        // Once the window has passed, the claim area is hidden and the expired area shows the
        // whole 0.12 as lost.
        assertEquals(View.GONE, details.findViewById<View>(R.id.claim_container).visibility)
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.expired_container).visibility)
        assertEquals("0.12 ELI", text(details.window.decorView, R.id.eli_lost))
    }
}
