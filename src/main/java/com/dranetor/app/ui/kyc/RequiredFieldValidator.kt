/*
 * Accepts any non-null, non-empty text, so a single space counts as filled here; the error message
 * is read from resources once, at construction.
 */
package com.dranetor.app.ui.kyc

import android.widget.EditText
import com.dranetor.app.R

class RequiredFieldValidator(
    editText: EditText,
    backgroundEnabled: Boolean = true,
    onValidityChanged: ((Boolean) -> Unit)? = null
) : TextValidator(editText, backgroundEnabled, onValidityChanged) {

    override fun isValidText(text: String?): Boolean {
        if (text != null) {
            return text.isNotEmpty()
        }
        return false
    }

    private val requiredMessage = editText.context.getString(R.string.required_error)

    override fun getErrorMessage() = requiredMessage
}
