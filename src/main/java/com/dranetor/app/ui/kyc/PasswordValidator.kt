/*
 * Judges passwords as a TextValidator subclass: the text must be at least eight characters long
 * with a digit, an uppercase letter and a lowercase letter. On each edit, afterTextChanged checks
 * the trimmed text and passes the result to setValid. It also manages a success helper text on the
 * enclosing TextInputLayout, showing it once the text reaches eight characters and is valid, and
 * removing it when the text turns invalid. Finally it passes the current validity to callback.
 */
package com.dranetor.app.ui.kyc

import android.text.Editable
import android.view.View
import android.widget.EditText
import com.dranetor.app.R
import com.google.android.material.textfield.TextInputLayout
import timber.log.Timber

class PasswordValidator(editText: EditText,
                        backgroundEnabled: Boolean = true,
                        private val helperView: View? = null,
                        onValidityChanged: ((Boolean) -> Unit)? = null) : TextValidator(editText, backgroundEnabled, onValidityChanged) {

    /**
     * Each rule scans the whole string; "Passw0rd" passes, while "password1" fails for lacking an
     * uppercase letter.
     */
    override fun isValidText(text: String?): Boolean {
        if (text == null) return false
        if (text.length < 8) return false

        var hasDigit = false
        text.forEach {
            if (it.isDigit()) hasDigit = true
        }
        if (!hasDigit) return false

        var hasUpperCase = false
        text.forEach {
            if (it.isUpperCase()) hasUpperCase= true
        }
        if (!hasUpperCase) return false

        var hasLowCase = false
        text.forEach {
            if (it.isLowerCase()) hasLowCase= true
        }
        if (!hasLowCase) return false
        return true
    }

    override fun setValid(valid: Boolean) {
        super.setValid(valid)
    }

    private var passwordValid = false

    /**
     * Recomputes from the edit text's trimmed content rather than relying on the last setValid
     * call.
     */
    override fun isValid(): Boolean {
        val text = getEditText().text.toString().trim()
        passwordValid = isValidText(text)
        return passwordValid
    }
    override fun afterTextChanged(editable: Editable?) {
        val str = editable.toString().trim()
        val isValid = isValidText(str)
        setValid(isValid)
        Timber.d(isValid().toString())
        if (!isValid) {
            val layout = getEditText().parent?.parent
            // Only the success message is removed, so helper text set elsewhere stays.
            if (layout is TextInputLayout && layout.helperText == goodPasswordMessage) {
                layout.helperText = null
            }
        }
        // Below eight characters, this method leaves visibility and the helper text as they were.
        if (str.length >= 8) {
            updateVisibility()

            if (isValid()) {
                val parent = getEditText().parent.parent
                if (parent is TextInputLayout) {
                    parent.helperText = goodPasswordMessage
                    parent.setHelperTextTextAppearance(R.style.AppTheme_PasswordHelperTextGood)
                }
            }
        }
        callback?.invoke(isValid())
    }
    private val errorMessage = editText.context.getString(R.string.password_validator_Error)
    private val goodPasswordMessage = editText.context.getString(R.string.great_password)

    override fun getErrorMessage() = errorMessage

    /**
     * Hides helperView when the text is invalid and otherwise leaves it as it is.
     */
    override fun updateVisibility() {
        super.updateVisibility()
        if (!isValid()) {
            helperView?.visibility = View.GONE
        }
    }
}
