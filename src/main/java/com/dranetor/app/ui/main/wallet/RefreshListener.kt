/*
 * Declares a single no-argument refresh callback for a host to implement.
 */
package com.dranetor.app.ui.main.wallet

interface RefreshListener {
    fun refresh()
}
