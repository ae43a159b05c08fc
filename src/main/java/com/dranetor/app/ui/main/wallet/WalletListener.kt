/*
 * These are the callbacks that CardAddedDialog finds through findListener for its view-card and
 * close buttons.
 */
package com.dranetor.app.ui.main.wallet

interface WalletListener {
    fun onViewCard()
    fun onCloseCard()
}
