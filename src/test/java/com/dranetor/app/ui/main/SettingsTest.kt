/*
 * Opens MainActivity on its settings tab under Robolectric and checks that each settings row shows
 * backend data and opens its screen or changes server state. The very tall screen qualifier lets
 * the whole settings list lay out at once, because row only searches children the RecyclerView has
 * attached. openSettings registers and logs in a user, stores its address in prefs, switches tabs
 * and waits for the notification toggle to come back checked from the server. Rows are found by
 * the text they show, and click presses a row's toggle, its button or the row itself, in that
 * order.
 */
package com.dranetor.app.ui.main

import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.FingerprintSetDialog
import com.dranetor.app.ui.LogoutActivity
import com.dranetor.app.ui.WebViewActivity
import com.dranetor.app.ui.kycNew.KycAccountRankActivity
import com.dranetor.app.ui.kycNew.KycNewActivity
import com.dranetor.app.ui.main.settings.ChangePasswordActivity
import com.dranetor.app.ui.main.settings.LanguagePickerActivity
import com.dranetor.app.ui.main.settings.LegalListActivity
import com.dranetor.app.util.AppPrefs
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class SettingsTest {
    /**
     * Initialized only by openSettings, so activity cannot be read before that call.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    /** Local broadcast receivers outlive a test unless its activity is destroyed. */
    @After
    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    @Before
    fun reset() {
        GlobalStorage.token = null
        GlobalStorage.clearCache()
        // Reset because the language test leaves "SL" behind, which would change every label the
        // other tests look for.
        AppPrefs.language = "EN"
        AppPrefs.fingerprintEnabled = false
    }

    /** Logs a fresh user in, opens the main screen on the settings tab and waits for the backend rows. */
    private fun openSettings(email: String, kyc: String = "tier1") {
        TestBackend.login(TestBackend.newUser(email, kyc = kyc), "Secret123!")
        AppPrefs.email = email
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_settings
        // A checked push toggle shows the notification preferences have loaded, so the other rows
        // are bound too.
        TestBackend.await { row(activity.getString(R.string.push_notifications))?.findViewById<SwitchCompat>(R.id.setting_toggle)?.isChecked == true }
    }

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    private fun row(title: String): View? {
        // Null until the settings fragment has inflated its list, which lets the await in
        // openSettings keep polling instead of throwing.
        val list = activity.findViewById<RecyclerView>(R.id.settings_list) ?: return null
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { title in texts(it) }
    }

    /**
     * The toggle comes first so switch rows flip their switch; rows with neither a toggle nor a
     * button take the click themselves.
     */
    private fun click(title: String) = row(title)!!.let { (it.findViewById<View>(R.id.setting_toggle) ?: it.findViewById(R.id.setting_button) ?: it).performClick() }

    /**
     * Each call consumes the next recorded intent, so every click is followed by exactly one read.
     */
    private fun next() = shadowOf(activity).nextStartedActivity

    @Test
    fun accountRowShowsRankAndEmailAndOpensTheRightKycScreen() {
        openSettings("rank@wallet.example")
        assertTrue(texts(row(activity.getString(R.string.account_rank))!!).contains(activity.getString(R.string.rank_1_lower_case)))
        assertTrue(texts(row(activity.getString(R.string.email))!!).contains("rank@wallet.example"))
        click(activity.getString(R.string.account_rank))
        assertEquals(KycAccountRankActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun unverifiedAccountRowOpensKycOnboarding() {
        openSettings("unverified@wallet.example", kyc = "registered")
        click(activity.getString(R.string.kyc_status_title_unlock_elipay))
        assertEquals(KycNewActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun pickingALanguageRecreatesTheScreenInThatLanguage() {
        openSettings("lang@wallet.example")
        click(activity.getString(R.string.language))
        // The picker is built from the intent the row recorded, so it receives whatever extras the
        // settings screen passed.
        val picker = Robolectric.buildActivity(LanguagePickerActivity::class.java, next()).setup()
        val languages = picker.get().findViewById<RecyclerView>(R.id.language_list)
        // The entry at index 1 is the one that stores "SL", as the assertion below checks.
        languages.getChildAt(1).performClick()
        assertEquals("SL", AppPrefs.language)
        assertTrue(picker.get().isFinishing)

        // Resuming is what makes the main screen rebuild its list, so the Slovenian labels are
        // matched literally afterwards.
        controller.pause().resume()
        TestBackend.await { row("Potisna obvestila") != null }
        assertNotNull(row("Jezik"))
        assertEquals("Nastavitve", activity.findViewById<BottomNavigationView>(R.id.bottom_nav).menu.findItem(R.id.nav_settings).title)
    }

    @Test
    fun changePasswordShowsWrongCurrentPasswordThenSucceeds() {
        openSettings("pass@wallet.example")
        click(activity.getString(R.string.change_password))
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java, next()).setup().get()
        val current = screen.findViewById<TextView>(R.id.current_password)
        val confirm = screen.findViewById<View>(R.id.confirm_button)
        current.text = "Wrong123!"
        screen.findViewById<TextView>(R.id.new_password).text = "short"
        // With "short" as the new password the button stays off; the longer value below meets the
        // rule and turns it on.
        assertFalse(confirm.isClickable)
        screen.findViewById<TextView>(R.id.new_password).text = "Newpass123!"
        assertTrue(confirm.isClickable)
        confirm.performClick()
        // The edit text sits inside the layout's inner frame, so the TextInputLayout that carries
        // the error is two parents up.
        val layout = current.parent.parent as TextInputLayout
        TestBackend.await { layout.error != null }
        assertEquals(screen.getString(R.string.invalid_password), layout.error.toString())

        current.text = "Secret123!"
        confirm.performClick()
        // The close button exists only once the success state is shown, so its presence means the
        // change went through.
        TestBackend.await { screen.findViewById<View>(R.id.close_button) != null }
        assertEquals("Newpass123!", TestBackend.server.state.user("pass@wallet.example").password)
        screen.findViewById<View>(R.id.close_button).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun notificationAndNewsletterTogglesChangeBackendState() {
        openSettings("toggles@wallet.example")
        val user = TestBackend.server.state.user("toggles@wallet.example")
        // Captured so the check below passes whichever way the newsletter flag started.
        val newsletter = user.newsletter
        click(activity.getString(R.string.push_notifications))
        click(activity.getString(R.string.status_emails))
        click(activity.getString(R.string.email_notification))
        // Push and status e-mail are stored as channels 1 and 2; the e-mail notification row flips
        // the newsletter flag.
        TestBackend.await { user.channels[1] == false && user.channels[2] == false && user.newsletter != newsletter }
    }

    @Test
    fun aRefusedToggleShowsTheFailureAndFlipsBack() {
        openSettings("refused@wallet.example")
        // With channel 1 gone from the server, the update for the push toggle fails.
        TestBackend.server.state.user("refused@wallet.example").channels.remove(1)
        click(activity.getString(R.string.push_notifications))
        TestBackend.await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Failed updating notification preferences", ShadowToast.getTextOfLatestToast())
        ShadowLooper.idleMainLooper()
        // After the failure the switch has to be back on, the value it held before the click.
        assertTrue(row(activity.getString(R.string.push_notifications))!!.findViewById<SwitchCompat>(R.id.setting_toggle).isChecked)
    }

    @Test
    fun fingerprintToggleAsksForThePasswordAndTurnsOff() {
        // Set before the activity is built, so the app sees fingerprint hardware when it lays out
        // the rows; activity0 is used because activity needs the controller.
        shadowOf(activity0().packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        openSettings("finger@wallet.example")
        click(activity.getString(R.string.touch_id))
        // The dialog is shown by the settings fragment, which sits inside the nav host set as the
        // primary navigation fragment.
        val settings = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.first()
        // Runs the pending show transaction so findFragmentByTag finds the dialog.
        settings.childFragmentManager.executePendingTransactions()
        val dialog = settings.childFragmentManager.findFragmentByTag("fingerprint") as FingerprintSetDialog
        dialog.requireView().findViewById<TextView>(R.id.password_input).text = "Wrong123!"
        dialog.requireView().findViewById<View>(R.id.input_confirm_button).performClick()
        val layout = dialog.requireView().findViewById<TextInputLayout>(R.id.password_layout)
        TestBackend.await { layout.error != null }
        // A rejected password leaves fingerprint login off.
        assertFalse(AppPrefs.fingerprintEnabled)

        AppPrefs.fingerprintEnabled = true
        dialog.dismiss()
        // Rebinding the list makes the toggle reflect the pref set just above.
        activity.findViewById<RecyclerView>(R.id.settings_list).adapter!!.notifyDataSetChanged()
        TestBackend.await { row(activity.getString(R.string.touch_id))!!.findViewById<SwitchCompat>(R.id.setting_toggle).isChecked }
        click(activity.getString(R.string.touch_id))
        // Turning the toggle off asks for no password; the pref clears at once.
        assertFalse(AppPrefs.fingerprintEnabled)
    }

    private fun activity0() = org.robolectric.RuntimeEnvironment.getApplication()

    @Test
    fun helpLegalAndLogoutRowsOpenTheirScreens() {
        openSettings("help@wallet.example")
        click(activity.getString(R.string.faqs))
        next().let { assertEquals(WebViewActivity::class.java.name, it.component!!.className); assertEquals(activity.getString(R.string.faqs_url), it.getStringExtra("url")) }
        click(activity.getString(R.string.legal_notice))
        val legal = Robolectric.buildActivity(LegalListActivity::class.java, next()).setup().get()
        // The entry at index 1 opens the privacy policy URL in a web view intent.
        legal.findViewById<RecyclerView>(R.id.document_list).getChildAt(1).performClick()
        assertEquals(legal.getString(R.string.privacy_policy_url), shadowOf(legal).nextStartedActivity.getStringExtra("url"))
        click(activity.getString(R.string.logout))
        assertEquals(LogoutActivity::class.java.name, next().component!!.className)
    }
}
