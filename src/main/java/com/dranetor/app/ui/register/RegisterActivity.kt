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
import com.dranetor.app.ResourceIds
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
     * Assigned in onCreate after setupListeners; the listeners only fire on later user input, by
     * which time the list is set.
     */
    private lateinit var validators: ArrayList<Validator>
    private var newsletter = false

    private val formFieldMap: Map<String, TextInputLayout> by lazy {
        mapOf(
            "email" to findViewById(ResourceIds.email_layout),
            "password" to findViewById(ResourceIds.password_layout)
        )
    }
    override fun getInputLayouts(): Map<String, TextInputLayout> = formFieldMap

    private fun setupListeners() {
        findViewById<Button>(ResourceIds.register_button).setOnClickListener { launchRegister() }
        findViewById<Button>(ResourceIds.login_button).setOnClickListener { LoginActivity.start(this) }
        findViewById<TextInputEditText>(ResourceIds.email).enableFocusScrollingWithOffset(
            findViewById<TextInputEditText>(ResourceIds.password),
            120f
        )
        findViewById<TextInputEditText>(ResourceIds.email).addTextChangedListener { refreshRegisterButton() }
        findViewById<TextInputEditText>(ResourceIds.password).connectPasswordSwitcher(
            findViewById<AppCompatTextView>(ResourceIds.password_switcher)
        )
        // login_button is blocked only while a register request runs, so Done cannot send it twice.
        findViewById<TextInputEditText>(ResourceIds.password).actionDoneListener {
            if (findViewById<Button>(ResourceIds.login_button).isClickable) launchRegister()
        }
        findViewById<TextInputEditText>(ResourceIds.password).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                (validators.getOrNull(1) as? EmailValidator)?.apply {
                    setValidationEnabled(true)
                    updateVisibility()
                }
            }
        }
        findViewById<TextInputEditText>(ResourceIds.password).addTextChangedListener { refreshRegisterButton() }
        // The button starts disabled until the validators pass on text input.
        findViewById<Button>(ResourceIds.register_button).disable()

        findOptionalViewById<ViewGroup>(R.id.main_container)?.viewTreeObserver?.addOnGlobalLayoutListener(KeyboardVisibilityListener(this))
    }

    private fun launchRegister() = launchSafe {
        // All validators run, not just until the first failure stops them; a failed check makes
        // every error visible via updateVisibility.
        if (validators.all { it.isValid() }) {
            val email = findViewById<TextInputEditText>(ResourceIds.email).text.toString()
            val password = findViewById<TextInputEditText>(ResourceIds.password).text.toString()

            // Both buttons stay blocked while the request runs so it cannot be sent twice;
            // onLaunchFinished unblocks them.
            findViewById<Button>(ResourceIds.register_button).disable()
            findViewById<Button>(ResourceIds.login_button).isClickable = false

            // The same password fills both password arguments.
            ElipayApi.auth.register(
                email,
                password,
                password,
                AppPrefs.referralCode,
                newsletter = newsletter
            )
            Analytics.logEvent("account_registered")
            ConfirmMailActivity.start(this)

            // Closes the form so Back from the confirmation screen does not return here.
            finish()
        } else {
            validators.forEach { it.updateVisibility() }
        }
    }

    private fun refreshRegisterButton() {
        val isValid = validators.all { it.isValid() }
        findViewById<Button>(ResourceIds.register_button).apply {
            if (isValid) enable() else disable()
        }
    }

    /**
     * Restores the register and login buttons disabled in launchRegister so the user can retry.
     */
    override fun onLaunchFinished() {
        super.onLaunchFinished()
        findViewById<Button>(ResourceIds.register_button).enable()
        findViewById<Button>(ResourceIds.login_button).isClickable = true
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setupListeners()
        // Defaults to false when started without the extra.
        newsletter = intent.getBooleanExtra(INTENT_NEWSLETTER, false)
        validators = arrayListOf(
            PasswordValidator(findViewById<TextInputEditText>(ResourceIds.password), false),
            EmailValidator(findViewById<TextInputEditText>(ResourceIds.email), true)
        )
    }

    // Hides the login button while the soft keyboard covers more than a sixth of the screen.
    private class KeyboardVisibilityListener(private val activity: RegisterActivity) :
        ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            val rect = Rect()
            activity.window.decorView.getWindowVisibleDisplayFrame(rect)

            // The listener is only attached when main_container exists, so this lookup is expected
            // to succeed.
            val rootView = activity.findOptionalViewById<ViewGroup>(R.id.main_container)!!.rootView
            val rootViewHeight = rootView.height
            val visibleRectHeight = rect.height()

            // Integer threshold: with a 1920 px root and a 1200 px visible frame, 720 > 320, so
            // the keyboard counts as shown.
            val isKeyboardVisible =
                abs(rootViewHeight - visibleRectHeight) > rootViewHeight / 6

            if (isKeyboardVisible) {
                activity.findViewById<Button>(ResourceIds.login_button).visibility = View.GONE
            } else {
                activity.findViewById<Button>(ResourceIds.login_button).visibility = View.VISIBLE
            }
        }
    }

    companion object {
        private const val INTENT_NEWSLETTER = "INTENT_NEWSLETTER"

        fun start(context: Context, newsletter: Boolean) {
            context.startActivity(Intent(context, RegisterActivity::class.java).apply {
                putExtra(INTENT_NEWSLETTER, newsletter)
            })
        }
    }
}
