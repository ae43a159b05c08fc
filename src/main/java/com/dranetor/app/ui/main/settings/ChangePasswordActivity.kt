/*
 * Lets the user change their password: the confirm button is enabled only while the validator
 * accepts the new password, and a tap starts a coroutine that sends the current and new password
 * to the auth API. On success, if fingerprint login is on, the new password is encrypted with
 * BiometricCipherHelper and stored under "password" in PrefsStore, then the screen swaps to the
 * success layout. A PASS_INVALID HTTP error puts an error on the current-password field, and any
 * other failure goes to ApiErrorHandler.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.error.ApiErrorHandler
import com.dranetor.app.api.error.ApiErrorType
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.ui.BiometricCipherHelper
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.InputLayoutProvider
import com.dranetor.app.ui.kyc.PasswordValidator
import com.dranetor.app.ui.kyc.Validator
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.PrefsStore
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.connectPasswordSwitcher
import com.dranetor.app.util.disable
import com.dranetor.app.util.enable
import com.dranetor.app.util.enableFocusScrollingWithOffset
import com.dranetor.app.util.getColorCompat
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.activity_change_password.*
import kotlinx.android.synthetic.main.activity_change_password_success.*

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.HttpException

class ChangePasswordActivity : CoroutineAwareActivity(), InputLayoutProvider {

    /**
     * Assigned in onCreate before the text listener or click handler that read it can run.
     */
    private lateinit var validator: Validator

    override fun getInputLayouts() = formFieldMap

    /**
     * Lazy, so new_password_layout is looked up on first use, after setContentView, not while the
     * activity is constructed.
     */
    private val formFieldMap by lazy {
        mapOf("new_password" to new_password_layout)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        confirm_button.setOnClickListener {
            sendRequest()
        }

        validator = PasswordValidator(new_password, false)

        current_password.connectPasswordSwitcher(current_password_switcher)
        new_password.connectPasswordSwitcher(new_password_switcher)

        current_password.enableFocusScrollingWithOffset(new_password)

        // The button starts disabled, and each text change re-checks the validator and toggles it.
        confirm_button.disable()
        new_password.addTextChangedListener {
            if (validator.isValid())
                confirm_button.enable()
            else
                confirm_button.disable()
        }
    }

    /**
     * Turns the confirm button back on after the parent class's onLaunchFinished handling.
     */
    override fun onLaunchFinished() {
        super.onLaunchFinished()
        confirm_button.enable()
    }

    private fun sendRequest(): Job = launch {
        try {
            // Validity is checked again at send time; the invalid branch returns early, so the
            // button-enable step at the end is skipped.
            validator.let {
                if (it.isValid()) {
                    // Disabled while the request runs, so repeated taps do not send it again.
                    confirm_button.disable()

                    // the new password also serves as its confirmation
                    ElipayApi.auth.changePassword(
                        current_password.text.toString(),
                        new_password.text.toString(),
                        new_password.text.toString()
                    )
                    // The stored encrypted copy is replaced only when fingerprint login is
                    // enabled.
                    if (AppPrefs.fingerprintEnabled) {
                        val password = BiometricCipherHelper(this@ChangePasswordActivity)
                            .encrypt(this@ChangePasswordActivity, new_password.text.toString())
                        PrefsStore.putString(this@ChangePasswordActivity, "password", password)
                    }
                    showSuccess()
                } else {
                    it.updateVisibility()
                    return@launch
                }
            }
        } catch (ex: Exception) {
            // If errorResponse() gives null or another error type, control falls through to the
            // generic handler.
            if (ex is HttpException && ex.errorResponse()?.type == ApiErrorType.PASS_INVALID) {
                // Relies on the password field sitting two levels below its TextInputLayout; a
                // different hierarchy makes the cast throw.
                current_password.parent.parent
                    .let { it as TextInputLayout }
                    .apply { error = getString(R.string.invalid_password) }
            } else
                ApiErrorHandler.handleErrors(ex, this@ChangePasswordActivity)
        }

        // Runs after success and after any caught exception, but not after the invalid-input
        // return.
        confirm_button.enable()
    }

    private fun showSuccess() {
        // Sets the status bar color before the layout is swapped, so the success screen shows with
        // it.
        window.statusBarColor = this.getColorCompat(R.color.whiteFour)
        setContentView(R.layout.activity_change_password_success)
        close_button.setOnClickListener {
            finish()
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ChangePasswordActivity::class.java))
        }
    }

}
