/*
 * Holds a payment id that Gson reads from the JSON key "elipay_id". Outside code cannot assign it,
 * and equality and hashing depend on that id alone.
 */
package com.dranetor.app.ui.payment

import com.google.gson.annotations.SerializedName

class QrCodeData {
    @SerializedName("elipay_id")
    var payment_id: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as QrCodeData

        if (payment_id != other.payment_id) return false

        return true
    }

    override fun hashCode(): Int {
        // A null id hashes to 0, which matches two null ids being equal.
        return payment_id?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "QrCodeData(payment_id=$payment_id)"
    }
}
