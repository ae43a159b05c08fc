/*
 * Runs MainActivity under Robolectric against the test backend and checks the dashboard, the
 * bottom-bar tab history, quick actions, launch extras, broadcasts and the post-verification
 * popup. Each test first resets the stored token, cached responses and saved KYC status, then open
 * registers and logs in a user with a seeded balance and builds the activity through a controller.
 * Teardown destroys that activity so its local broadcast receivers stop before the next test. The
 * view and fragment walkers flatten hierarchies so assertions can look for a text or dialog at any
 * depth.
 */
package com.dranetor.app.ui.main

import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.kyc.KycStatusActivity
import com.dranetor.app.ui.kycNew.UnlockKycDialog
import com.dranetor.app.ui.main.dashboard.HowToBuyCryptoDialog
import com.dranetor.app.ui.main.dashboard.KycEuroPopupActivity
import com.dranetor.app.ui.main.wallet.CardAddedDialog
import com.dranetor.app.ui.main.wallet.CardInfoActivity
import com.dranetor.app.ui.send.MailSentDialog
import com.dranetor.app.ui.send.SendActivity
import com.dranetor.app.util.AppPrefs
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Set by open in each test; teardown checks isInitialized because a test may fail before open
     * runs.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Resolved on every access, so it always refers to the nav controller of the current activity
     * instance.
     */
    private val nav get() = Navigation.findNavController(activity, R.id.main_view)
    private val bar get() = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)

    /** Local broadcast receivers outlive a test unless its activity is destroyed. */
    @After
    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    @Before
    fun reset() {
        GlobalStorage.token = null
        GlobalStorage.clearCache()
        // Cleared so the dashboard and popup logic start with no KYC status remembered from
        // another test.
        AppPrefs.kycStatus = null
    }

    private fun open(email: String, kyc: String = "tier1", intent: Intent? = null) {
        // The map seeds a balance of "100" under key 10; kyc defaults to "tier1".
        TestBackend.login(TestBackend.newUser(email, mapOf(10 to "100"), kyc), "Secret123!")
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Depth-first, parent before children, and the starting view is included, so a match on v
     * itself is found too.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Recurses into every child fragment manager, so a dialog shown by a tab fragment is found as
     * well as one on the activity.
     */
    private fun shownDialogs(fm: androidx.fragment.app.FragmentManager): List<Fragment> =
        fm.fragments.flatMap { listOf(it) + shownDialogs(it.childFragmentManager) }

    @Test
    fun dashboardShowsPricesAndKycBannerThenTabsSwitchAndBackWalksTheTabHistory() {
        open("tabs@wallet.example")
        assertEquals(R.id.nav_dashboard, nav.currentDestination!!.id)
        val prices = activity.findViewById<RecyclerView>(R.id.crypto_list)
        // Waits until a price containing "30" has been bound, meaning the rates have arrived from
        // the backend.
        TestBackend.await { views(prices).any { it.id == R.id.currency_value && (it as TextView).text.contains("30") } }
        // Rows are picked by their visible name rather than position, so list order does not
        // matter.
        val btcRow = (0 until prices.childCount).map { prices.getChildAt(it) }.first { it.findViewById<TextView>(R.id.currency_name).text == "Bitcoin" }
        // Commas are stripped so the check holds whether or not the value is shown with grouping
        // separators.
        assertEquals("€30000.00", btcRow.findViewById<TextView>(R.id.currency_value).text.toString().replace(",", ""))
        // the trend is the change from the seeded previous rate (28000): up 7.14 %
        assertEquals("7.14%", btcRow.findViewById<TextView>(R.id.currency_percent).text.toString())
        // An arrow rotated by -90 degrees marks the rising trend.
        assertEquals(-90f, btcRow.findViewById<View>(R.id.currency_trend_arrow).rotation)
        // The banner text is the limit string with "100" filled in.
        assertEquals(activity.getString(R.string.kyc_status_title_you_have_limit, "100"), activity.findViewById<TextView>(R.id.kycTitle).text.toString())
        activity.findViewById<View>(R.id.kycLayout).performClick()
        assertEquals(KycStatusActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        bar.selectedItemId = R.id.nav_loyalty
        bar.selectedItemId = R.id.nav_settings
        // Each selection adds a tab, so the history is now dashboard, loyalty, settings, and the
        // back presses below unwind it one step at a time.
        assertEquals(R.id.nav_settings, nav.currentDestination!!.id)
        // Advances the looper clock so the button's hide transition finishes before its visibility
        // is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.main_fab).visibility)
        activity.onBackPressed()
        assertEquals(R.id.nav_loyalty, nav.currentDestination!!.id)
        assertEquals(R.id.nav_loyalty, bar.selectedItemId)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_fab).visibility)
        activity.onBackPressed()
        assertEquals(R.id.nav_dashboard, nav.currentDestination!!.id)
        assertEquals(R.id.nav_dashboard, bar.selectedItemId)
    }

    @Test
    fun tabStatesSurviveBeingParcelledWhenTheAppGoesToTheBackground() {
        open("parcel@wallet.example")
        // Alternating tabs leaves saved state behind for both of them, and each selection waits a
        // full second of wall time so the tab finishes loading.
        for (tab in listOf(R.id.nav_transactions, R.id.nav_settings, R.id.nav_transactions, R.id.nav_settings)) {
            bar.selectedItemId = tab
            val until = System.currentTimeMillis() + 1000
            TestBackend.await { System.currentTimeMillis() > until }
        }
        val state = Bundle()
        controller.pause().stop().saveInstanceState(state)
        // Writing the bundle into a Parcel throws if any saved tab state holds a value that cannot
        // be parcelled, so the test passes simply by getting through this line.
        Parcel.obtain().writeBundle(state)
    }

    private fun tapQuickAction(label: Int) {
        activity.findViewById<View>(R.id.main_fab).performClick()
        // Labels are found by text; the click goes to the sibling icon view in the same parent,
        // taking its id from the floating button library's resources.
        val item = views(activity.findViewById(R.id.fab_layout)).first { it is TextView && it.text == activity.getString(label) }
        (item.parent as ViewGroup).findViewById<View>(com.wangjie.rapidfloatingactionbutton.R.id.rfab__content_label_list_icon_iv).performClick()
    }

    @Test
    fun quickActionsOpenTheirScreenOrTheKycGate() {
        open("fab@wallet.example")
        tapQuickAction(R.string.send)
        TestBackend.await { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(SendActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // an account that cannot pay yet is offered the unlock dialog...
        TestBackend.server.state.user("fab@wallet.example").kyc = "registered"
        // Dropping the cached status makes the next action fetch the changed KYC level from the
        // server.
        GlobalStorage.clear("kycStatus")
        tapQuickAction(R.string.pay_with_qr)
        TestBackend.await { activity.supportFragmentManager.fragments.any { it is UnlockKycDialog } }

        // ...and one whose verification is running sees its status screen
        TestBackend.server.state.user("fab@wallet.example").verificationInProgress = true
        GlobalStorage.clear("kycStatus")
        tapQuickAction(R.string.receive)
        TestBackend.await { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(KycStatusActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun landingExtrasPickTheTabAndOpenTheirDialogs() {
        // the intent SendActivity makes after sending to an e-mail address
        val send = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // start only records an intent on the plain activity; that intent is then used to launch
        // the main activity, as SendActivity would.
        MainActivity.start(send, R.id.nav_dashboard, data = bundleOf("showMailDialog" to true))
        val sent = shadowOf(send).nextStartedActivity
        open("landing@wallet.example", intent = sent)
        TestBackend.await { shownDialogs(activity.supportFragmentManager).any { it is MailSentDialog } }

        // newIntent hands fresh extras to the running instance; idling the looper lets the tab
        // switch and the dialog transaction run before the asserts.
        controller.newIntent(Intent(activity, MainActivity::class.java).putExtra("fragment", R.id.nav_settings).putExtra("howto_popup", true))
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.nav_settings, nav.currentDestination!!.id)
        assertTrue(activity.supportFragmentManager.fragments.any { it is HowToBuyCryptoDialog })
    }

    @Test
    fun cardSavedBroadcastShowsTheNoticeThatOpensTheCard() {
        open("card@wallet.example")
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("showCardSavedDialog"))
        // the notice comes two seconds after the broadcast
        TestBackend.await { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); activity.supportFragmentManager.fragments.any { it is CardAddedDialog } }
        val dialog = activity.supportFragmentManager.fragments.first { it is CardAddedDialog }
        (dialog as androidx.fragment.app.DialogFragment).requireDialog().findViewById<View>(R.id.view_card_button).performClick()
        assertEquals(CardInfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun newlyVerifiedAccountGetsTheRewardPopupWhoseStoresButtonOpensStores() {
        open("popup@wallet.example", kyc = "registered")
        // Waiting until the "registered" status has been stored means the resume below compares
        // against it.
        TestBackend.await { AppPrefs.kycStatus != null }
        TestBackend.server.state.user("popup@wallet.example").kyc = "tier1"
        // Pausing and resuming makes the activity fetch the status again and find the upgrade to
        // tier1.
        controller.pause().resume()
        TestBackend.await { shadowOf(activity).peekNextStartedActivity() != null }
        val popup = shadowOf(activity).nextStartedActivity
        assertEquals(KycEuroPopupActivity::class.java.name, popup.component!!.className)
        // Delivering result code 1 for the popup's request is what makes the activity switch to
        // the stores tab.
        shadowOf(activity).receiveResult(popup, 1, null)
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.nav_stores, nav.currentDestination!!.id)
    }
}
