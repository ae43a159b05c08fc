/*
 * Declares a two-method listener for a confirm and a cancel action.
 */
package com.dranetor.app.ui.loyalty

interface Callback {
    fun onConfirm()
    fun onCancel2()
}
