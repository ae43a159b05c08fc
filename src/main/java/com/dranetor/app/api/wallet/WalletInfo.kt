/*
 * Holds wallet details: a type string, checked against the two constants below, and an optional
 * currency number.
 */
package com.dranetor.app.api.wallet

data class WalletInfo(val type: String, val crypto_currency: Int?) {
    companion object {
        val TYPE_EXTERNAL: String = "EXTERNAL"
        val TYPE_INTERNAL:String = "INTERNAL"
    }
}
