/*
 * Lets the user set a new password for the reset token from the launching intent. The reset button
 * stays enabled only while the PasswordValidator accepts the input. A valid click sends the
 * password to the API and re-encrypts the stored password if fingerprint login is on. It then
 * swaps the content to a done screen whose button restarts at login.
 */
package com.dranetor.app.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.ui.kyc.PasswordValidator
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.PrefsStore
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.connectPasswordSwitcher
import com.dranetor.app.util.disable
import com.dranetor.app.util.enable
import com.google.android.material.textfield.TextInputEditText

class ResetPasswordActivity : CoroutineAwareActivity() {

  private fun openDoneScreen() {
    setTheme(R.style.AppTheme_GreyStatus)
    setContentView(R.layout.activity_reset_password_done)
    findViewById<Button>(R.id.login_button).setOnClickListener {
      // Finishes this task's activities before opening login, so the reset screens are not left
      // behind it.
      finishAffinity()
      startActivity(Intent(this, LoginActivity::class.java))
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val token = intent.getStringExtra("token")
    setContentView(R.layout.activity_reset_password)
    val pv = PasswordValidator(findViewById<TextInputEditText>(R.id.password_input), false)
    findViewById<TextInputEditText>(R.id.password_input).connectPasswordSwitcher(
      findViewById<TextView>(R.id.password_switcher)
    )
    findViewById<TextInputEditText>(R.id.password_input).addTextChangedListener {
      if (pv.isValid()) findViewById<Button>(R.id.reset_button).enable()
      else findViewById<Button>(R.id.reset_button).disable()
    }
    // An invalid click only asks the validator to update its display, and nothing is sent.
    findViewById<Button>(R.id.reset_button).setOnClickListener {
      if (pv.isValid()) {
        launchSafe {
          // The same input text is passed for both password arguments.
          ElipayApi.auth.setNewPassword(token!!, findViewById<TextInputEditText>(R.id.password_input).text.toString(), findViewById<TextInputEditText>(R.id.password_input).text.toString())
          if (AppPrefs.fingerprintEnabled) {
            val password = BiometricCipherHelper(this@ResetPasswordActivity).encrypt(
              context = this@ResetPasswordActivity, string = findViewById<TextInputEditText>(R.id.password_input).text.toString()
            )
            // Replaces the value stored under "password" with the new password, encrypted.
            PrefsStore.putString(this@ResetPasswordActivity, "password", password)
          }
          // Reached only if the calls above return normally.
          openDoneScreen()
        }
      } else pv.updateVisibility()
    }
    // Starts disabled until a text change passes validation.
    findViewById<Button>(R.id.reset_button).disable()
  }
}
