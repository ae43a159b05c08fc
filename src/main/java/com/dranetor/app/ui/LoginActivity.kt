/*
 * Signs the user in by sending the email and password to the auth API, then loading session,
 * profile and user info in one coroutine started with launchSafe. The token and key part go into
 * GlobalStorage, and several server flags are copied into AppPrefs. After a successful login the
 * user may be offered biometric sign-in; BiometricCipherHelper then encrypts the password into
 * PrefsStore. On later launches onCreate decrypts that password and calls startLogin again.
 * navigateAfterLogin picks the next screen from AppPrefs flags, while a reauth request returns
 * result 1 to the caller instead.
 */
package com.dranetor.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.auth.LoginRequest
import com.dranetor.app.api.profile.UserProfile
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.notifications.NotificationActivity
import com.dranetor.app.ui.notifications.NotificationModel
import com.dranetor.app.ui.phone_verification.PhoneVerificationActivity
import com.dranetor.app.ui.register.GDPRActivity
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.PrefsStore
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.notificationsEnabled
import com.dranetor.app.util.awaitTask
import com.dranetor.app.util.connectPasswordSwitcher
import com.dranetor.app.util.disable
import com.dranetor.app.util.enable
import com.dranetor.app.util.enableFocusScrollingWithOffset
import com.dranetor.app.util.findOptionalViewById
import com.dranetor.app.util.hideSoftKeyboard
import com.dranetor.app.util.requestOwnRectangleOnScreen
import com.dranetor.app.util.actionDoneListener
import com.dranetor.app.util.setLightStatusBar
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.android.synthetic.main.activity_login.*
import kotlin.math.abs
import timber.log.Timber

class LoginActivity : CoroutineAwareActivity(), InputLayoutProvider, ErrorCallback {
    /**
     * Lazy because the synthetic layout views exist only after setContentView; the keys "username"
     * and "password" are what getInputLayouts hands out.
     */
    private val formFieldMap by lazy { mapOf("username" to email_layout, "password" to password_layout) }

    /**
     * Read from the "intent_reauth" extra in onCreate and checked in startLogin to decide between
     * returning a result and navigating.
     */
    private var reauthRequested = false
    private var passwordPending = false
    private lateinit var cryptoHelper: BiometricCipherHelper
    /**
     * Set when the stored password cannot be decrypted, so the biometric offer in startLogin
     * appears again even if the email is unchanged.
     */
    private var credentialsInvalid = false
    /**
     * Assigned in startLogin; navigateAfterLogin reads it in its phone branch, so reaching that
     * branch before a profile was loaded throws UninitializedPropertyAccessException.
     */
    private lateinit var profile: UserProfile


    override fun getInputLayouts(): Map<String, TextInputLayout> = formFieldMap

    /**
     * Three exclusive routes: the notification onboarding if notifications are off and no login
     * has finished yet, otherwise a one-time phone check, otherwise the main screen. loginDone is
     * set on every route, so the onboarding can appear only once.
     */
    private fun navigateAfterLogin() {
        if (!notificationsEnabled() && !AppPrefs.loginDone) {
            NotificationActivity.start(
                this, arrayListOf(
                    NotificationModel(getString(R.string.instantly_know_when), getString((R.string.you_get_funds))),
                    NotificationModel(getString(R.string.dont_miss), getString((R.string.tokenback_opportunities))),
                    NotificationModel(getString(R.string.get_notified_when), getString(R.string.you_earn_referral_rewards))))
            finishAffinity()
        } else if (!AppPrefs.phoneVerificationShown) {
            // A null phone_number_verified counts as verified; only an explicit false or a missing
            // profile sends the user to phone verification.
            if (profile.profile != null && profile.profile?.phone_number_verified != false)
                MainActivity.start(this)
            else
                openPhoneVerification()
            // Marking this flag means later logins take the final branch straight to MainActivity.
            AppPrefs.phoneVerificationShown = true
            finishAffinity()
        } else {
            finishAffinity()
            MainActivity.start(this)
        }
        AppPrefs.loginDone = true
    }

    companion object {
        /**
         * Request code 5 is used by both launchers; the reauth path in startLogin answers it with
         * result 1.
         */
        fun start(activity: Activity, reauth: Boolean = false) {
            val intent = Intent(activity, LoginActivity::class.java)
            intent.putExtra("intent_reauth", reauth)
            activity.startActivityForResult(intent, 5)
        }

        fun startFromFragment(fragment: Fragment, reauth: Boolean) {
            val intent = Intent(fragment.context, LoginActivity::class.java)
            intent.putExtra("intent_reauth", reauth)
            fragment.startActivityForResult(intent, 5)
        }
    }

    private fun setupViews() {
        if (!AppPrefs.loginDone) {
            login_text.setText(R.string.first_login_title)
        }

        // Takes the first non-null of the intent extra, the email left by the forgot-password
        // screen, and the stored email. lastEmail is then cleared so it is used only once.
        email.setText(intent.getStringExtra("email") ?: ForgotPasswordActivity.lastEmail ?: AppPrefs.email)
        ForgotPasswordActivity.lastEmail = null
        login_button.disable()
        // Only the password length is checked. For example, 5 characters keeps the button disabled
        // and 6 enables it; the email is never checked here.
        password.addTextChangedListener {
            if (it.length >= 6)
                login_button.enable()
            else
                login_button.disable()
        }
        password.connectPasswordSwitcher(password_switcher)
        // Posted so the switcher is clicked once, after the view is attached and connected.
        password.post { password_switcher.callOnClick() }

        login_button.setOnClickListener {
            val emailText = email.text.toString()
            val passwordText = password.text.toString()
            startLogin(emailText, passwordText)
        }

        forgot_button.setOnClickListener {
            openForgotPassword()
        }
        register_button.setOnClickListener {
            openGdpr()
        }

        register_button.stateListAnimator = null

        email.enableFocusScrollingWithOffset(password)
        // Keeps the keyboard action from bypassing the disabled state that startLogin sets while a
        // login runs.
        password.actionDoneListener { if (login_button.isClickable) login_button.callOnClick() }

        findOptionalViewById<ViewGroup>(R.id.main_container)?.apply {
                viewTreeObserver?.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val r = Rect()
                        window.decorView.getWindowVisibleDisplayFrame(r)

                        // The soft keyboard is treated as open when the visible frame differs
                        // from the root height by more than a sixth of it
                        val mainContainer: ViewGroup = findOptionalViewById(R.id.main_container)!!
                        // Example: with a root height of 1920 and a visible frame of 1100, the
                        // difference is 820, which is above 320, so the email field is scrolled
                        // into view and the register button is hidden.
                        val heightDiff = abs(mainContainer.rootView.height - r.height())
                        if (heightDiff > mainContainer.rootView.height / 6) {
                            email.requestOwnRectangleOnScreen()
                            register_button.visibility = View.GONE
                        } else {
                            register_button.visibility = View.VISIBLE
                        }
                    }
                })
        }
    }

    private fun openForgotPassword() {
        ForgotPasswordActivity.start(this, email.text.toString())
    }

    private fun openGdpr() {
        GDPRActivity.start(this)
    }

    private fun openPhoneVerification() {
        hideSoftKeyboard()
        val intent = Intent(this, PhoneVerificationActivity::class.java)
        finishAffinity()
        startActivity(intent)
    }

    /**
     * Buttons are disabled for the whole run; onLaunchFinished turns them back on. The token and
     * key part are stored before the session and profile calls are made.
     */
    private fun startLogin(email: String, password: String) = launchSafe {
        login_button.disable()
        register_button.isClickable = false
        val loginResponse = ElipayApi.auth.login(LoginRequest(email, password))
        GlobalStorage.token = loginResponse.token
        // first() throws if the response has no parts, which ends the coroutine.
        GlobalStorage.keyPart = loginResponse.parts.first()

        val sessionResponse = ElipayApi.auth.getSession()
        profile = ElipayApi.profile.getProfile()
        val userInfo = ElipayApi.profile.getUserInfo()
        AppPrefs.canUseCreditCard = userInfo.card_processing_enabled
        AppPrefs.eliActiveCutoff = userInfo.eli_active_cutoff
        // Unlike the calls above, a failing reward-config request is only logged and does not stop
        // the login.
        try {
            GlobalStorage.rewardConfig = ElipayApi.profile.getRewardConfig()
        } catch (e: Exception) {
            Timber.d(e.toString())
        }
        Timber.d("eli active cutoff: ${AppPrefs.eliActiveCutoff}")
        Timber.d("can use credit card ${AppPrefs.canUseCreditCard}")

        // A non-empty session source rejects the account: the token is cleared and the user stays
        // on this screen with an error under the email field.
        if (!sessionResponse.source.isEmpty()) {
            email_layout.error = "Merchant users can't use the application"
            GlobalStorage.token = null
            return@launchSafe
        }

        GlobalStorage.getInstantAmountValues()
        GlobalStorage.getCurrencyTrends()

        // Reauthentication short-circuits only for the same stored email and when an activity
        // below can receive the result; device registration and navigation are skipped.
        if (reauthRequested && email == AppPrefs.email && !isTaskRoot) {
            hideSoftKeyboard()
            setResult(1)
            finish()
            return@launchSafe
        }

        // If no Firebase token arrives, registration is skipped; a failed registration is logged
        // and does not block navigation.
        FirebaseInstanceId.getInstance().instanceId.awaitTask()?.token?.let {
            Timber.d("Firebase token: %s", it)
            try {
                ElipayApi.messaging.registerDevice(it)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
        // && binds tighter than ||, so credentialsInvalid alone triggers the prompt without
        // checking canAuthenticate. Otherwise the prompt needs a changed email and a device that
        // can authenticate.
        if (credentialsInvalid || email != AppPrefs.email && cryptoHelper.canAuthenticate(this)) {
            val promptBuilder = BiometricPrompt.PromptInfo.Builder()
            promptBuilder.setTitle(getString(R.string.do_you_want_to_use_fingerprint_for_login))
            promptBuilder.setNegativeButtonText(getString(R.string.cancel))
            val promptInfo = promptBuilder.build()
            cryptoHelper.authenticate(promptInfo)
            cryptoHelper.successCallback = {
                PrefsStore.putString(this, "password", cryptoHelper.encrypt(this, password))
                AppPrefs.fingerprintEnabled = true
                navigateAfterLogin()
            }
            // Only an explicit cancel or the negative button continues to navigation; other error
            // codes leave the user on this screen.
            cryptoHelper.errorCallback = { code, _ ->
                if (code == BiometricPrompt.ERROR_NEGATIVE_BUTTON || code == BiometricPrompt.ERROR_USER_CANCELED)
                    navigateAfterLogin()
            }
        } else {
            navigateAfterLogin()
        }
        // Runs before the biometric callbacks fire, so the email comparison above always sees the
        // previously stored email.
        AppPrefs.email = email
    }

    /**
     * A null error is treated as completion and navigates; non-null errors take no action in this
     * method.
     */
    override fun onFailure(error: Throwable?) {
        if (error == null)
            navigateAfterLogin()
    }

    override fun onLaunchFinished() {
        login_button.enable()
        register_button.isClickable = true
    }

    /**
     * Back closes the whole task instead of returning to an earlier screen.
     */
    override fun onBackPressed() {
        finishAffinity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setLightStatusBar(true)
        GlobalStorage.clearCache()
        reauthRequested = intent.getBooleanExtra("intent_reauth", false)
        setupViews()
        cryptoHelper = BiometricCipherHelper(this)
        // The saved password is decrypted and replayed through startLogin with the stored email.
        // If decryption returns null, the user must type the credentials again, and the toast is
        // posted to the container view.
        if (AppPrefs.fingerprintEnabled) {
            cryptoHelper.authenticate()
            cryptoHelper.successCallback = {
                val encryptedPassword = PrefsStore.getString(this, "password").toString()
                val decryptedPassword = cryptoHelper.decrypt(this, encryptedPassword)
                if (decryptedPassword != null)
                    startLogin(AppPrefs.email, decryptedPassword)
                else {
                    credentialsInvalid = true
                    main_container.post{
                        Toast.makeText(this, "Please enter your credentials again", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * With passwordPending set, the message only enables fingerprint and navigates; otherwise the
     * given password starts a login with the stored email.
     */
    override fun onMessage(password: String) {
        if (passwordPending) {
            AppPrefs.fingerprintEnabled = true
            navigateAfterLogin()
        } else
            startLogin(AppPrefs.email, password)
    }
}
