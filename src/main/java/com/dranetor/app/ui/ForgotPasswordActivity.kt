/*
 * Lets the user request a password reset email for the address prefilled from the "email" extra.
 * Both the reset button and the keyboard done action call resetPassword, which runs the API call
 * in the activity's coroutine scope. On success it opens ConfirmMailActivity and finishes; on
 * failure it shows an error on the field or hands the error on. A text listener keeps the button
 * disabled while the field is blank, and KeyboardLayoutListener scrolls the email field into view
 * when the soft keyboard opens.
 */
package com.dranetor.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.error.ApiErrorHandler
import com.dranetor.app.api.error.ApiErrorType
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.ui.register.ConfirmMailActivity
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.disable
import com.dranetor.app.util.dp
import com.dranetor.app.util.enable
import com.dranetor.app.util.findOptionalViewById
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.actionDoneListener
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.HttpException

class ForgotPasswordActivity : CoroutineAwareActivity(), InputLayoutProvider {
    /**
     * Runs on every global layout pass of main_container; onCreate registers it with the same
     * instance as both activity and form.
     */
    private class KeyboardLayoutListener(private val activity: AppCompatActivity, private val form: ForgotPasswordActivity): ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val r = Rect()
            val activityRoot = activity.findOptionalViewById<ViewGroup>(R.id.main_container)!!
            activity.window.decorView.getWindowVisibleDisplayFrame(r)
            val screenHeight = activityRoot.rootView.height

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            val keypadHeight = screenHeight - r.height()

            // The keyboard counts as open when the hidden part is larger than a sixth of the root
            // height. With a 1920 px root and a 1200 px visible frame, 720 is above 320, so the
            // email field is asked onto the screen.
            if (Math.abs(keypadHeight) > screenHeight / 6) {
                // keyboard is opened
                val r1 = Rect()
                form.findViewById<TextInputEditText>(R.id.email_input).getDrawingRect(r1)
                // Enlarging the drawing rect at its bottom brings some space below the field into
                // view as well, not just the field itself.
                r1.bottom += 80f.dp

                form.findViewById<TextInputEditText>(R.id.email_input).requestRectangleOnScreen(r1, false)
            }
        }
    }

    /**
     * Lazy, so findViewById runs only after setContentView in onCreate; the "email" key maps the
     * email layout for getInputLayouts.
     */
    private val formFieldMap: Map<String, TextInputLayout> by lazy {
        mapOf(
            "email" to findViewById(R.id.email_input_layout)
        )
    }

    override fun getInputLayouts(): Map<String, TextInputLayout> = formFieldMap

    companion object Launcher {
        /**
         * Holds the address of the last successful reset request and lives in the companion, so it
         * outlives this activity instance.
         */
        var lastEmail: String? = null

        fun start(context: Context, email: String) {
            val intent = Intent(context, ForgotPasswordActivity::class.java)
            intent.putExtra("email", email)

            context.startActivity(intent)
        }
    }

    private var resetJob: Job? = null

    private fun resetPassword(): Job {
        return launch {
            val resetPasswordButton = findViewById<Button>(R.id.reset_button)
            resetPasswordButton.disable()
            try {
                ElipayApi.auth.resetPassword(findViewById<TextInputEditText>(R.id.email_input).text.toString())
                lastEmail = findViewById<TextInputEditText>(R.id.email_input).text.toString()
                ConfirmMailActivity.start(this@ForgotPasswordActivity, R.string.forgot_password_subtext)
                finish()
            }
            catch (e: Exception) {
                // A missing user and a validation error both show the same incorrect_email message
                // on the email field. Any other HTTP error, and every non-HTTP exception, goes to
                // ApiErrorHandler.
                if (e is HttpException) {
                    val error = e.errorResponse()
                    if (error?.type == ApiErrorType.USER_BY_EMAIL_MISSING) {
                        val emailInputLayout = findViewById<TextInputLayout>(R.id.email_input_layout)
                        emailInputLayout.error = getString(R.string.incorrect_email)
                    }
                    else if (error?.type == ApiErrorType.VALIDATION_ERROR) {
                        val emailInputLayout = findViewById<TextInputLayout>(R.id.email_input_layout)
                        emailInputLayout.error = getString(R.string.incorrect_email)
                    }
                    else
                        ApiErrorHandler.handleErrors(e, this@ForgotPasswordActivity)
                }
                else {
                    ApiErrorHandler.handleErrors(e, this@ForgotPasswordActivity)
                }
            }
            // Runs after both the success and the error path, so the button becomes usable again
            // after a failed request.
            resetPasswordButton.enable()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_forgot_password)
        // Set status bar light
        window.statusBarColor = getColorCompat(R.color.whiteFour)

        findViewById<Button>(R.id.reset_button).setOnClickListener {
            this.resetPassword()
        }

        val email = intent.getStringExtra("email") ?: ""
        findViewById<TextInputEditText>(R.id.email_input).setText(email)
        // A blank starting address leaves the button disabled until the listener below sees
        // non-blank text.
        if(email.isBlank())
            findViewById<Button>(R.id.reset_button).disable()
        findViewById<TextInputEditText>(R.id.email_input).addTextChangedListener {
            if(it.isBlank())
                findViewById<Button>(R.id.reset_button).disable()
            else
                findViewById<Button>(R.id.reset_button).enable()
        }
        findViewById<TextInputEditText>(R.id.email_input).actionDoneListener {
            // Starts a reset from the keyboard only when the button is clickable and the job
            // started here is no longer active, so repeated done presses don't send overlapping
            // requests.
            if (findViewById<Button>(R.id.reset_button).isClickable && resetJob?.isActive != true)
                resetJob = this.resetPassword()
        }

        val mainContainer = findOptionalViewById<ViewGroup>(R.id.main_container)
        // If the layout has no main_container, no keyboard listener is registered.
        if (mainContainer != null) {
            val observer: ViewTreeObserver? = mainContainer.getViewTreeObserver()
            observer?.addOnGlobalLayoutListener(KeyboardLayoutListener(this, this))
        }
    }
}
