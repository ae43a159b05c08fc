/*
 * Validates an EditText as an email address, but shows the error only after
 * setValidationEnabled(true). Until then, afterTextChanged still updates the background and still
 * reports the result through the callback.
 */
package com.dranetor.app.ui.kyc

import android.widget.EditText
import com.dranetor.app.R
import java.util.regex.Pattern

class EmailValidator(editText: EditText,
                     useBackground: Boolean,
                     callback: ((Boolean) -> Unit)? = null) :
    TextValidator(editText, useBackground, callback) {

    /**
     * Starts false, so the field can show no error message until setValidationEnabled(true) is
     * called.
     */
    private var validationEnabled = false
    private val message = editText.context.getString(R.string.email_error)
    // Still null while the base class validates during construction
    private val emailPattern: Pattern? = Pattern.compile(".*@.*\\..*")

    override fun getErrorMessage() = message

    override fun isValidText(s: String?) = emailPattern?.matcher(s)?.matches() ?: false

    override fun updateVisibility() {
        if (validationEnabled) {
            super.updateVisibility()
        }
    }

    fun setValidationEnabled(enabled: Boolean) {
        validationEnabled = enabled
    }
}
