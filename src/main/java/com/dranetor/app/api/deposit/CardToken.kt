/*
 * Parcelable saved card whose card_type is an id, resolved to a CreditCardType from GlobalStorage.
 */
package com.dranetor.app.api.deposit

import android.os.Parcelable

import com.dranetor.app.api.GlobalStorage

import kotlinx.android.parcel.Parcelize

@Parcelize
data class CardToken(
    val id: String,
    val card_type: String,
    val card_number: String,
    val first_name: String = "name",
    val last_name: String = "last_name",
    val card_exp_date: String = "12/31"
): Parcelable {
    /**
     * Throws NoSuchElementException if no loaded card type has this id.
     */
    suspend fun getCardType(): CreditCardType {
        return GlobalStorage.getCardTypes().first { it.id == card_type }
    }
}
