/*
 * Declares listener hooks for a changed text value and for a reset.
 */
package com.dranetor.app.ui.kyc

interface ValidationCallback {
    fun onValueChanged(text: String)
    fun onReset()
}
