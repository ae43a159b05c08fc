/*
 * Parcelable card type with an id and a name that selects its icon.
 */
package com.dranetor.app.api.deposit

import android.os.Parcelable

import androidx.annotation.DrawableRes

import com.dranetor.app.R

import kotlinx.android.parcel.Parcelize

@Parcelize
data class CreditCardType(
    val id: String,
    val name: String
): Parcelable {
    /**
     * Only the exact, case-sensitive name "Visa" gets the Visa icon; all others get Mastercard.
     */
    @get:DrawableRes val icon: Int
        get() {
            return if (name == "Visa") R.drawable.ic_visa_icon else R.drawable .mastercard_icon
        }
}
