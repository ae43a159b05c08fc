/*
 * Posted after a password toggle, sets the field's right padding to the switcher's laid-out width
 * plus the listener's padding, keeping the other three sides.
 */
package com.dranetor.app.util

internal class HidePasswordPaddingRunnable(private val listener: PasswordToggleListener) : Runnable {
    override fun run() {
        with (listener) {
            editText.setPadding(
                editText.paddingLeft,
                editText.paddingTop,
                switcher.width + padding,
                editText.paddingBottom
            )
        }
    }
}
