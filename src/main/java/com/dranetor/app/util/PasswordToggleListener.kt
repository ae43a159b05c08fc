/*
 * Switches a text field between masked and visible password input when the switcher is tapped, and
 * swaps the switcher's label and end icon to match. After each switch it posts a runnable that
 * sets the field's right padding from the switcher's new width, and it reapplies the selection
 * captured before the input-type change so the cursor stays put.
 */
package com.dranetor.app.util

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.dranetor.app.R

internal class PasswordToggleListener(
    val editText: EditText,
    val switcher: TextView,
    val padding: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        val selectionStart = editText.selectionStart
        val selectionEnd = editText.selectionEnd

        // Only the exact visible-password combination counts as visible; any other input type,
        // including one with extra flags, is switched to visible.
        if (editText.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            switcher.setText(R.string.show)
            switcher.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                editText.context.getDrawable(R.drawable.show_password),
                null
            )
            // Posted so the switcher's width is read after its new label and icon have been laid
            // out.
            switcher.post(ShowPasswordPaddingRunnable(this))
        } else {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            switcher.setText(R.string.hide)
            switcher.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                editText.context.getDrawable(R.drawable.hide_password),
                null
            )
            switcher.post(HidePasswordPaddingRunnable(this))
        }

        editText.setSelection(selectionStart, selectionEnd)
    }
}
