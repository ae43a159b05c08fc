/*
 * Text watcher contract that judges field text and supplies an error message.
 */
package com.dranetor.app.ui.kyc

import android.text.TextWatcher

interface Validator : TextWatcher {
    fun isValidText(text: String?): Boolean
    fun updateVisibility()
    fun isValid(): Boolean
    fun getErrorMessage(): String?
}
