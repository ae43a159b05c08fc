/*
 * Holds a wallet as the API returns it: its address, whether it is active, and its network.
 */
package com.dranetor.app.api.wallet

data class Wallet(val address: String, val active: Boolean, val network: String)
