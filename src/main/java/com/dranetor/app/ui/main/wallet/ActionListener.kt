/*
 * Callback a host implements to receive a dialog's main action.
 */
package com.dranetor.app.ui.main.wallet

interface ActionListener {
    fun onDialogAction()
}
