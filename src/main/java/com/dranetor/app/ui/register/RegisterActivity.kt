/*
 * Runs a sign-up screen where two validators check an email and a password before they go to the
 * auth API's register call. onCreate inflates the layout, wires the listeners, reads the
 * newsletter flag and only then builds the validators, which the listeners read only when they
 * fire. Edits in either field re-check every validator to toggle the register button. A successful
 * register logs an event, opens the mail confirmation screen and closes this one.
 */
package com.dranetor.app.ui.register

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import com.dranetor.app.R
import com.dranetor.app.api.Analytics
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.InputLayoutProvider
import com.dranetor.app.ui.LoginActivity
import com.dranetor.app.ui.kyc.EmailValidator
import com.dranetor.app.ui.kyc.PasswordValidator
import com.dranetor.app.ui.kyc.Validator
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.actionDoneListener
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.connectPasswordSwitcher
import com.dranetor.app.util.disable
import com.dranetor.app.util.enable
import com.dranetor.app.util.enableFocusScrollingWithOffset
import com.dranetor.app.util.findOptionalViewById
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlin.math.abs

class RegisterActivity : CoroutineAwareActivity(), InputLayoutProvider {

    /**
     * Index 0 holds the password validator and index 1 the email validator, and the focus listener
     * in setupListeners depends on that order.
     */
    private lateinit var validators: ArrayList<Validator>
    private var newsletter = false

    /**
     * Lazy so that the findViewById calls wait until first access, which must come after
     * setContentView has inflated the layout.
     */
    private val formFieldMap: Map<String, TextInputLayout> by lazy {
        mapOf(
            "email" to findViewById(R.id.email_layout),
            "password" to findViewById(R.id.password_layout)
        )
    }
    override fun getInputLayouts(): Map<String, TextInputLayout> = formFieldMap

    private fun setupListeners() {
        findViewById<Button>(R.id.register_button).setOnClickListener { launchRegister() }
        findViewById<Button>(R.id.login_button).setOnClickListener { LoginActivity.start(this) }
        findViewById<TextInputEditText>(R.id.email).enableFocusScrollingWithOffset(
            findViewById<TextInputEditText>(R.id.password),
            120f
        )
        findViewById<TextInputEditText>(R.id.email).addTextChangedListener { refreshRegisterButton() }
        findViewById<TextInputEditText>(R.id.password).connectPasswordSwitcher(
            findViewById<AppCompatTextView>(R.id.password_switcher)
        )
        // login_button is blocked only while a register request runs, so Done cannot send it twice.
        findViewById<TextInputEditText>(R.id.password).actionDoneListener {
            if (findViewById<Button>(R.id.login_button).isClickable) launchRegister()
        }
        // Email errors stay hidden until focus first enters the password field; from then on the
        // email validator is enabled and shows its state.
        findViewById<TextInputEditText>(R.id.password).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                (validators.getOrNull(1) as? EmailValidator)?.apply {
                    setValidationEnabled(true)
                    updateVisibility()
                }
            }
        }
        findViewById<TextInputEditText>(R.id.password).addTextChangedListener { refreshRegisterButton() }
        // The button starts disabled, and only refreshRegisterButton enables it once every
        // validator passes.
        findViewById<Button>(R.id.register_button).disable()

        // The keyboard listener is attached only when the layout has main_container, which is why
        // its own lookup can use a non-null assertion.
        findOptionalViewById<ViewGroup>(R.id.main_container)?.viewTreeObserver?.addOnGlobalLayoutListener(KeyboardVisibilityListener(this))
    }

    private fun launchRegister() = launchSafe {
        if (validators.all { it.isValid() }) {
            val email = findViewById<TextInputEditText>(R.id.email).text.toString()
            val password = findViewById<TextInputEditText>(R.id.password).text.toString()

            // Both buttons are blocked before the network call so that a second tap cannot start
            // another register; onLaunchFinished restores them.
            findViewById<Button>(R.id.register_button).disable()
            findViewById<Button>(R.id.login_button).isClickable = false

            // The same password is passed for both password parameters, and the referral code
            // comes from stored app preferences.
            ElipayApi.auth.register(
                email,
                password,
                password,
                AppPrefs.referralCode,
                newsletter = newsletter
            )
            Analytics.logEvent("account_registered")
            ConfirmMailActivity.start(this)

            // Finishing removes this screen from the back stack, so going back from the
            // confirmation screen does not return here.
            finish()
        } else {
            // With any invalid field nothing is sent, and every validator shows its state instead.
            validators.forEach { it.updateVisibility() }
        }
    }

    private fun refreshRegisterButton() {
        // Runs on each text change in either field, so the button follows the current input.
        val isValid = validators.all { it.isValid() }
        findViewById<Button>(R.id.register_button).apply {
            if (isValid) enable() else disable()
        }
    }

    override fun onLaunchFinished() {
        super.onLaunchFinished()
        findViewById<Button>(R.id.register_button).enable()
        findViewById<Button>(R.id.login_button).isClickable = true
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setupListeners()
        // Stays false when the activity was started without the extra.
        newsletter = intent.getBooleanExtra(INTENT_NEWSLETTER, false)
        validators = arrayListOf(
            PasswordValidator(findViewById<TextInputEditText>(R.id.password), false),
            EmailValidator(findViewById<TextInputEditText>(R.id.email), true)
        )
    }

    // Hides the login button while the soft keyboard covers more than a sixth of the screen.
    private class KeyboardVisibilityListener(private val activity: RegisterActivity) :
        ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            val rect = Rect()
            activity.window.decorView.getWindowVisibleDisplayFrame(rect)

            val rootView = activity.findOptionalViewById<ViewGroup>(R.id.main_container)!!.rootView
            val rootViewHeight = rootView.height
            val visibleRectHeight = rect.height()

            // A gap larger than a sixth of the root height counts as the keyboard. With a
            // 1920-pixel root the cutoff is 320, so a visible frame of 1200 (gap 720) hides the
            // login button, while 1800 (gap 120) shows it.
            val isKeyboardVisible =
                abs(rootViewHeight - visibleRectHeight) > rootViewHeight / 6

            if (isKeyboardVisible) {
                activity.findViewById<Button>(R.id.login_button).visibility = View.GONE
            } else {
                activity.findViewById<Button>(R.id.login_button).visibility = View.VISIBLE
            }
        }
    }

    companion object {
        private const val INTENT_NEWSLETTER = "INTENT_NEWSLETTER"

        /**
         * Puts the newsletter choice into an intent extra, which onCreate reads into newsletter.
         */
        fun start(context: Context, newsletter: Boolean) {
            context.startActivity(Intent(context, RegisterActivity::class.java).apply {
                putExtra(INTENT_NEWSLETTER, newsletter)
            })
        }
    }
}
