/*
 * Walks the account flows on screen, in this order: onboarding and launch routing, GDPR consent,
 * registration, confirmation and login by Branch link, login refusals, re-login after an expired
 * session, fingerprint enrolment, password reset, logout and the notification prompt. Tests type
 * into fields with text and press buttons with tap, which first asserts the button is clickable.
 * They follow the chain of screens by opening the Intent that next returns. Server effects are
 * checked on TestBackend.server.state, and server errors are checked by polling a
 * TextInputLayout's error with TestBackend.await.
 */
package com.dranetor.app.ui.start

import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.ForgotPasswordActivity
import com.dranetor.app.ui.LoginActivity
import com.dranetor.app.ui.LogoutActivity
import com.dranetor.app.ui.ResetPasswordActivity
import com.dranetor.app.ui.kyc.KycStatusActivity
import com.dranetor.app.ui.kyc.PasswordValidator
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.notifications.NotificationActivity
import com.dranetor.app.ui.notifications.NotificationModel
import com.dranetor.app.ui.onboarding.OnboardingActivity
import com.dranetor.app.ui.phone_verification.PhoneVerificationActivity
import com.dranetor.app.ui.register.ConfirmMailActivity
import com.dranetor.app.ui.register.GDPRActivity
import com.dranetor.app.ui.register.RegisterActivity
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.PrefsStore
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

/** Launch routing, onboarding, register, log in, fingerprint, passwords, log out, notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BranchCallback::class, FirebaseToken::class], instrumentedPackages = ["io.branch.referral", "com.google.firebase.iid"])
class StartAccountTest {
    /**
     * This is a getter, so every use reads the backend's current state.
     */
    private val state get() = TestBackend.server.state

    @Before
    fun reset() {
        // The bare read evaluates TestBackend.server before each test. Clearing the token and
        // cache then stops one test's session leaking into the next.
        TestBackend.server
        GlobalStorage.token = null
        GlobalStorage.clearCache()
    }

    private fun text(a: android.app.Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    /**
     * Gives null when no error is set. Callers poll it because server replies arrive
     * asynchronously.
     */
    private fun error(a: android.app.Activity, id: Int) = a.findViewById<TextInputLayout>(id).error?.toString()

    private fun login(email: String, password: String): LoginActivity {
        // Each call opens a fresh LoginActivity and returns it, so callers can inspect that
        // screen's errors and next intent.
        val a = open<LoginActivity>(intentFor<LoginActivity>())
        text(a, R.id.email, email)
        text(a, R.id.password, password)
        // tap asserts the button is enabled, so a password the screen rejects fails the test here,
        // before any request is sent.
        tap(a.findViewById(R.id.login_button))
        return a
    }

    @Test
    fun firstStartSwipesOnboardingThenLaunchRoutesByStoredState() {
        // With no token and no link, the first start is expected to show onboarding.
        val onboarding = open<OnboardingActivity>(launch())
        // Three presses of the right arrow move the pager from page 0 to page 3.
        repeat(3) { onboarding.findViewById<View>(R.id.right_pager_button).performClick() }
        assertEquals(3, onboarding.findViewById<ViewPager>(R.id.viewPager).currentItem)
        onboarding.findViewById<Button>(R.id.createAccount).performClick()
        assertEquals(GDPRActivity::class.java.name, next(onboarding).component?.className)
        // Once onboarding has been passed, a plain launch is expected to go to LoginActivity
        // instead.
        assertEquals(LoginActivity::class.java.name, launch().component?.className)

        TestBackend.login(TestBackend.newUser("route@wallet.example"), "Secret123!")
        assertEquals(MainActivity::class.java.name, launch().component?.className)
        // A token the backend doesn't recognise sends launch back to LoginActivity rather than
        // MainActivity.
        GlobalStorage.token = "expired"
        assertEquals(LoginActivity::class.java.name, launch().component?.className)
    }

    @Test
    fun registerConfirmByLinkAndLogIn() {
        val gdpr = open<GDPRActivity>(intentFor<GDPRActivity>())
        // The newsletter choice made here is checked later on the backend user.
        gdpr.findViewById<SwitchCompat>(R.id.newsletter_switch).isChecked = true
        gdpr.findViewById<Button>(R.id.next_button).performClick()
        val register = open<RegisterActivity>(next(gdpr))
        text(register, R.id.email, "reg@wallet.example")
        text(register, R.id.password, "Secret123!")
        tap(register.findViewById(R.id.register_button))
        assertEquals(ConfirmMailActivity::class.java.name, next(register).component?.className)
        val user = state.user("reg@wallet.example")
        assertTrue(user.newsletter)

        // The confirm token is read from the backend user and sent in a registration_confirm link.
        // The email is expected to arrive prefilled on the login screen.
        val toLogin = launch(link = """{"title":"registration_confirm","token":"${user.confirmToken}","email":"reg@wallet.example"}""")
        assertTrue(user.confirmed)
        val login = open<LoginActivity>(toLogin)
        assertEquals("reg@wallet.example", login.findViewById<EditText>(R.id.email).text.toString())
        text(login, R.id.password, "Secret123!")
        tap(login.findViewById(R.id.login_button))
        // a new account has no verified phone: the first login asks for it
        assertEquals(PhoneVerificationActivity::class.java.name, next(login).component?.className)
        assertEquals("reg@wallet.example", AppPrefs.email)
        // The first login also hands the backend the push token that FirebaseToken supplies.
        assertEquals(FirebaseToken.TOKEN, user.fcmToken)
    }

    @Test
    fun registerRefusesTakenEmailAndWeakPassword() {
        val register = open<RegisterActivity>(intentFor<RegisterActivity>())
        text(register, R.id.email, "demo@wallet.example")
        text(register, R.id.password, "secret")
        // A six-character lowercase password leaves the button unclickable. The strong password
        // below enables it, so the server's refusal of the taken email becomes visible.
        assertFalse(register.findViewById<Button>(R.id.register_button).isClickable)
        text(register, R.id.password, "Secret123!")
        tap(register.findViewById(R.id.register_button))
        TestBackend.await { error(register, R.id.email_layout) != null }
        assertEquals("A user with that email already exists.", error(register, R.id.email_layout))
    }

    @Test
    fun passwordValidatorTellsItsListenerOfEachEdit() {
        val app = RuntimeEnvironment.getApplication()
        // The field is put inside two nested FrameLayouts, so it has a parent and a grandparent
        // before the validator is attached.
        val field = EditText(app).also { android.widget.FrameLayout(app).addView(android.widget.FrameLayout(app).apply { addView(it) }) }
        val seen = mutableListOf<Boolean>()
        PasswordValidator(field, false) { seen += it }
        field.setText("short")
        field.setText("Secret123!")
        // One callback per edit: false for "short", then true for "Secret123!". Attaching the
        // validator reports nothing by itself.
        assertEquals(listOf(false, true), seen)
    }

    @Test
    fun loginRefusesMerchantWrongPasswordAndShortPassword() {
        // A merchant account is refused under the email field, and no token may be stored
        // afterwards.
        val merchant = login("shop@wallet.example", "Shop1234!")
        TestBackend.await { error(merchant, R.id.email_layout) != null }
        assertEquals("Merchant users can't use the application", error(merchant, R.id.email_layout))
        assertNull(GlobalStorage.token)

        val wrong = login("demo@wallet.example", "Wrong1234!")
        TestBackend.await { error(wrong, R.id.password_layout) != null }
        assertEquals("Unable to log in with provided credentials.", error(wrong, R.id.password_layout))
        // A wrong password must not open any other screen.
        assertNull(shadowOf(wrong).nextStartedActivity)

        text(wrong, R.id.password, "12345")
        // Five characters are too few for the login button to become clickable.
        assertFalse(wrong.findViewById<View>(R.id.login_button).isClickable)
    }

    @Test
    fun expiredSessionLogsInAgainAndReturnsToTheAskingScreen() {
        // The stored email means the login screen needs only the password. "expired" is a token
        // the backend does not accept.
        AppPrefs.email = TestBackend.newUser("reauth@wallet.example")
        GlobalStorage.token = "expired"
        val asking = startApp(link = """{"title":"deposit_or_currencies"}""")
        val reauth = next(asking)
        assertTrue(reauth.getBooleanExtra("intent_reauth", false))
        val login = open<LoginActivity>(reauth)
        // Marked as not the task root, as it would be when it is opened on top of the asking
        // screen.
        shadowOf(login).setIsTaskRoot(false)
        text(login, R.id.password, "Secret123!")
        tap(login.findViewById(R.id.login_button))
        TestBackend.await { login.isFinishing }
        assertEquals(1, shadowOf(login).resultCode)
        // The result is handed back by hand. The asking screen should then go on to where the link
        // pointed, KycStatusActivity.
        shadowOf(asking).receiveResult(reauth, 1, null)
        assertEquals(KycStatusActivity::class.java.name, next(asking).component?.className)
    }

    /** The biometric prompt is the device: it only answers with success, to the callback the app gave it. */
    private fun fingerprintAccepted(a: LoginActivity) {
        // Gets the activity's BiometricViewModel, which holds the callback the app registered with
        // the prompt.
        val vm = ViewModelProvider(a).get(BiometricViewModel::class.java)
        // getClientCallback is not public, so reflection is used to reach it.
        val callback = BiometricViewModel::class.java.getDeclaredMethod("getClientCallback").apply { isAccessible = true }
            .invoke(vm) as BiometricPrompt.AuthenticationCallback
        // The AuthenticationResult constructor is not public either. It is called with no crypto
        // object and the biometric result type.
        val result = BiometricPrompt.AuthenticationResult::class.java.declaredConstructors.first().apply { isAccessible = true }
            .newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC) as BiometricPrompt.AuthenticationResult
        callback.onAuthenticationSucceeded(result)
        // The condition is already true; this lets work started by the callback run before the
        // caller checks.
        TestBackend.await { true }
    }

    @Test
    fun fingerprintIsEnrolledAfterLoginAndPromptedOnNextStart() {
        val app = RuntimeEnvironment.getApplication()
        // The system feature flag, detected hardware and one enrolled fingerprint together make
        // the device look fingerprint-capable.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply { setIsHardwareDetected(true); setDefaultFingerprints(1) }
        // This is set so the first login does not go to phone verification, as it does for a new
        // account in registerConfirmByLinkAndLogIn.
        AppPrefs.phoneVerificationShown = true
        // Registers the in-memory AndroidKeyStore so the app can create and use its AES key.
        // install does nothing if the provider is already registered.
        DeviceKeyStore.install()
        val first = login(TestBackend.newUser("finger@wallet.example"), "Secret123!")
        TestBackend.await { AppPrefs.email == "finger@wallet.example" }
        // No screen yet: after login, the app waits on the fingerprint prompt before moving on.
        assertNull(shadowOf(first).peekNextStartedActivity())
        fingerprintAccepted(first)
        assertTrue(AppPrefs.fingerprintEnabled)
        assertEquals(MainActivity::class.java.name, next(first).component?.className)

        // next start: the prompt opens at once and logs in with the stored password
        GlobalStorage.token = null
        val again = open<LoginActivity>(intentFor<LoginActivity>())
        fingerprintAccepted(again)
        assertEquals(MainActivity::class.java.name, next(again).component?.className)
        // A fresh token shows that the stored password really was decrypted and used to log in.
        assertNotNull(GlobalStorage.token)

        // without the stored IV the password can't be decrypted: the app asks for the credentials again
        app.deleteFile("IV_PARAMS")
        // DeviceKeyStore.keys still holds the key across activities; only the IV file is gone.
        fingerprintAccepted(open<LoginActivity>(intentFor<LoginActivity>()))
        assertEquals("Please enter your credentials again", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun forgotPasswordThenSetANewOneFromTheLink() {
        val email = TestBackend.newUser("forgot@wallet.example")
        val login = open<LoginActivity>(intentFor<LoginActivity>())
        text(login, R.id.email, "nobody@wallet.example")
        login.findViewById<View>(R.id.forgot_button).performClick()
        val forgot = open<ForgotPasswordActivity>(next(login))
        tap(forgot.findViewById(R.id.reset_button))
        TestBackend.await { error(forgot, R.id.email_input_layout) != null }
        assertEquals(forgot.getString(R.string.incorrect_email), error(forgot, R.id.email_input_layout))

        text(forgot, R.id.email_input, email)
        tap(forgot.findViewById(R.id.reset_button))
        val confirm = next(forgot)
        assertEquals(ConfirmMailActivity::class.java.name, confirm.component?.className)
        // ConfirmMailActivity is reused here, and the text extra tells it which message to show.
        assertEquals(R.string.forgot_password_subtext, confirm.getIntExtra("text", 0))

        // The reset token comes from the backend user and is sent back through a reset_password
        // link.
        val reset = open<ResetPasswordActivity>(launch(link = """{"title":"reset_password","token":"${state.user(email).resetToken}"}"""))
        text(reset, R.id.password_input, "Better123!")
        tap(reset.findViewById(R.id.reset_button))
        // Success shows as the password field leaving the layout, which is replaced by one with
        // login_button.
        TestBackend.await { reset.findViewById<View>(R.id.password_input) == null }
        // The backend user's password field is compared directly with the new password.
        assertEquals("Better123!", state.user(email).password)
        reset.findViewById<Button>(R.id.login_button).performClick()
        assertEquals(LoginActivity::class.java.name, next(reset).component?.className)
    }

    @Test
    fun logoutClearsTheSessionAndLeavesLogin() {
        TestBackend.login(TestBackend.newUser("bye@wallet.example"), "Secret123!")
        // Set so the check below can see logout empty it.
        AppPrefs.email = "bye@wallet.example"
        val logout = open<LogoutActivity>(intentFor<LogoutActivity>())
        logout.findViewById<Button>(R.id.logout_btn).performClick()
        assertEquals(LoginActivity::class.java.name, next(logout).component?.className)
        assertTrue(logout.isFinishing)
        assertNull(GlobalStorage.token)
        assertEquals("", AppPrefs.email)
        // Logout must also revoke the session on the backend, so no token may map to this user any
        // more.
        assertFalse(state.tokens.containsValue(state.user("bye@wallet.example")))
    }

    @Test
    fun notificationPromptAllowOpensSettingsLaterGoesOn() {
        // Three notification models are used here; with just one, "later" opens nothing, as
        // checked at the end.
        val three = arrayListOf(NotificationModel("a", "1"), NotificationModel("b", "2"), NotificationModel("c", "3"))
        val intent = intentFor<NotificationActivity>().putExtra("notifications", three)
        val later = open<NotificationActivity>(intent)
        later.findViewById<Button>(R.id.later_button).performClick()
        assertTrue(later.isFinishing)
        assertEquals(MainActivity::class.java.name, next(later).component?.className)

        // A controller is kept so the activity can be paused and resumed, as it would be on
        // returning from system settings.
        val controller = Robolectric.buildActivity(NotificationActivity::class.java, intent).setup()
        controller.get().findViewById<View>(R.id.allow_notification).performClick()
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(controller.get()).nextStartedActivity.action)
        // Resuming after the settings screen is expected to finish the prompt and open
        // MainActivity.
        controller.pause().resume()
        assertTrue(controller.get().isFinishing)
        assertEquals(MainActivity::class.java.name, next(controller.get()).component?.className)

        // The clone keeps the target component; only the list is replaced with a single entry.
        val one = intent.clone() as android.content.Intent
        one.putExtra("notifications", arrayListOf(NotificationModel("a", "1")))
        val single = open<NotificationActivity>(one)
        single.findViewById<Button>(R.id.later_button).performClick()
        // With a single notification, "later" starts no further screen.
        assertNull(shadowOf(single).nextStartedActivity)
    }
}
