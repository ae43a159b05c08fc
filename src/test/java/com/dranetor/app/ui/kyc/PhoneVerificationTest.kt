/*
 * Drives the phone verification activity under Robolectric against the in-process test backend,
 * checking both the destination the navigation graph reaches and the user record the server holds.
 * Each setup clears cached storage, registers a new user whose address carries a nanosecond
 * suffix, logs it in, and builds the activity. The helper sendCodeFor walks the intro and the
 * country picker to the number screen and presses Continue. The tests then wait on the backend and
 * assert the stored number, the current code, the send counter and the verified flag.
 */
package com.dranetor.app.ui.kyc

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.phone_verification.PhoneVerificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneVerificationTest {
    private lateinit var activity: PhoneVerificationActivity
    private lateinit var email: String

    @Before
    fun setUp() {
        // Clearing first keeps responses cached by an earlier test from standing in for this
        // user's data.
        GlobalStorage.clearCache()
        // The nanosecond suffix gives each setup its own server record, so the code counter and
        // the verified flag start fresh.
        email = TestBackend.newUser("phone${System.nanoTime()}@wallet.example")
        TestBackend.login(email, "Secret123!")
        activity = Robolectric.buildActivity(PhoneVerificationActivity::class.java).setup().get()
    }

    /**
     * A getter rather than a stored value, so each assertion reads the server's record as it is
     * after the latest request.
     */
    private val user get() = TestBackend.server.state.user(email)
    /**
     * Null when no destination is current; callers compare the result with destination ids from
     * the graph.
     */
    private fun destination() = Navigation.findNavController(activity, R.id.nav_view).currentDestination?.id
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    /**
     * The await's condition already holds, so TestBackend runs its waiting step once after the
     * click before the caller asserts anything.
     */
    private fun click(id: Int) { view<View>(id).performClick(); TestBackend.await { true } }

    /** Intro -> country list -> Slovenia -> masked number -> code sent -> 4 digits -> success. */
    private fun sendCodeFor(number: String) {
        click(R.id.verify_button)
        click(R.id.select_country_container)
        assertEquals(R.id.countryPickerFragment2, destination())
        val list = view<RecyclerView>(R.id.country_list)
        // Rows are bound only after a layout pass, so the holder can be null right after
        // navigating; the forced dereference below relies on this wait.
        TestBackend.await { list.findViewHolderForAdapterPosition(0) != null }
        // Position 0 has to be the +386 entry, which the assertion after navigation confirms.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TestBackend.await { destination() == R.id.numberVerificationFragment }
        assertEquals("+386", view<TextView>(R.id.tv_country_code).text.toString())
        view<EditText>(R.id.et_phone_number).setText(number)
        // a user can only press it while it is on (performClick would run its listener regardless)
        if (view<View>(R.id.btn_continue).isClickable) click(R.id.btn_continue)
    }

    @Test
    fun verifiesThePhoneBySmsAndResends() {
        sendCodeFor("40123456")
        TestBackend.await { destination() == R.id.verificationCodeFragment }
        // The server keeps the country code joined to the national number as the app formats it:
        // "+386" plus "40123456" gives "+38640 123 456".
        assertEquals("+38640 123 456", user.phone)

        val code = view<EditText>(R.id.et_verification_code)
        // Picks whichever of two codes differs from the one the server issued, so the wrong-code
        // path runs whatever code was generated.
        code.setText(if (user.phoneCode == "0000") "1111" else "0000")
        TestBackend.await { view<TextView>(R.id.tv_error).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.wrong_verification_code), view<TextView>(R.id.tv_error).text.toString())

        click(R.id.resend_code)
        TestBackend.await { view<TextView>(R.id.tv_error).text.toString() == activity.getString(R.string.code_resent) }
        // One send on entering the number plus this resend makes 2.
        assertEquals(2, user.codesSent)

        // Read after the resend, so it is the newest code the server holds.
        code.setText(user.phoneCode)
        TestBackend.await { destination() == R.id.verificationSuccessFragment }
        assertTrue(user.phoneVerified)
        click(R.id.btn_close)
        // nextStartedActivity consumes the recorded intent, so a second call would not see it
        // again.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun anImpossibleNumberKeepsContinueOff() {
        sendCodeFor("40 12")
        // "40 12" is too short for a valid number, so the guarded click in sendCodeFor is skipped
        // and the screen stays put.
        assertFalse(view<View>(R.id.btn_continue).isClickable)
        view<EditText>(R.id.et_phone_number).setText("40123456")
        assertTrue(view<View>(R.id.btn_continue).isClickable)
    }

    @Test
    fun throttledResendShowsTheFailScreen() {
        sendCodeFor("40123456")
        TestBackend.await { destination() == R.id.verificationCodeFragment }
        // For it = 0, 1, 2 the expected count is 2, 3, 4: the first send plus one per resend, with
        // up to 2000 ms allowed for each.
        repeat(3) { click(R.id.resend_code); TestBackend.await(2000) { user.codesSent == it + 2 } }
        TestBackend.await { destination() == R.id.verificationCodeFailFragment }
        // Leaving the fail screen starts the main activity instead of going back to the code
        // entry.
        click(R.id.negative_button)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
