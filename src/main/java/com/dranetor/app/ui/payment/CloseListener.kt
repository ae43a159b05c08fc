/*
 * Declares a single onClose callback for a listener to implement.
 */
package com.dranetor.app.ui.payment

interface CloseListener {
    fun onClose()
}
