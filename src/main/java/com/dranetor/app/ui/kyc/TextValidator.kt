/*
 * Base class for validators of an EditText inside a TextInputLayout. It watches the text and,
 * after each edit, stores the result, optionally swaps the layout background, updates the error
 * text and calls the callback. Subclasses supply isValidText and getErrorMessage.
 */
package com.dranetor.app.ui.kyc

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.dranetor.app.R
import com.dranetor.app.util.dp
import com.google.android.material.textfield.TextInputLayout

abstract class TextValidator(private val editText: EditText,
                             private val useBackground: Boolean,
                             protected val callback: ((Boolean) -> Unit)?) : Validator, TextWatcher {

    /**
     * Cached by setValid and isValid(). updateVisibility uses isValid(), which checks the text
     * again.
     */
    private var isValid = true
    open fun isBackgroundUsed() = useBackground

    /**
     * Posted to the layout's queue so that helper text comes back on a later pass, after the error
     * has been turned off.
     */
    private class HelperTextEnabler(private val layout: TextInputLayout) : Runnable {
        override fun run() {
            layout.isHelperTextEnabled = true
        }
    }

    /**
     * This runs inside the base constructor, before subclass properties are assigned, so
     * isValidText(String?) overrides see them unset here.
     */
    init {
        editText.addTextChangedListener(this)
        isValid = isValidText(editText.text?.toString())
        setValid(isValid)
        if (isBackgroundUsed()) {
            editText.setPadding(editText.paddingLeft, editText.paddingTop, 24f.dp, editText.paddingBottom)
        }
    }

    override fun updateVisibility() {
        // In a Material TextInputLayout, the EditText's parent is an inner frame, so the layout is
        // found two levels up. Without that layout, the error is set on the EditText itself.
        val layout = editText.parent.parent as? TextInputLayout
        if (!isValid()) {
            if (layout != null) {
                layout.error = getErrorMessage()
            } else {
                editText.error = getErrorMessage()
            }
        } else if (layout != null && layout.error == getErrorMessage()) {
            layout.apply {
                isErrorEnabled = false
                isHelperTextEnabled = false
                post(HelperTextEnabler(this))
            }
        } else if (editText.error == getErrorMessage()) {
            editText.error = null
        }
    }

    override fun isValid(): Boolean {
        isValid = isValidText(editText.text.toString())
        return isValid
    }

    open fun setValid(isValid: Boolean) {
        this.isValid = isValid
        if (isBackgroundUsed()) {
            (editText.parent.parent as? TextInputLayout)?.background =
                editText.context.getDrawable(
                    if (isValid) R.drawable.validation_success_bg else R.drawable.validation_fail_bg)
        }
    }

    open fun getEditText() = editText

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Order: store the result and set the background, then update the error, then call the
     * callback. The callback gets isValid(), which checks the current text again.
     */
    override fun afterTextChanged(s: Editable?) {
        setValid(isValidText(s?.toString()))
        updateVisibility()
        callback?.invoke(isValid())
    }
}
