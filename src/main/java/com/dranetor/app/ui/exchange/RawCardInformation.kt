/*
 * Holds card and billing details as mutable strings, all defaulting to empty, and exposes them
 * both as a CardTokenSource and as a Parcelable. The token is the last four characters of the card
 * number. The card type is matched by name against the card types in GlobalStorage.
 */
package com.dranetor.app.ui.exchange

import android.os.Parcel
import android.os.Parcelable
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.deposit.CreditCardType

class RawCardInformation(
    var cardNumber: String = "",
    var cvv: String = "",
    var expDate: String = "",
    var firstName: String = "",
    var lastName: String = "",
    var cardType: String = "",
    var email: String = "",
    var address: String = "",
    var city: String = "",
    var zipcode: String = "",
    var country: String = "",
): CardTokenSource, Parcelable {
    override fun getCardToken(): String = cardNumber.takeLast(4)
    /**
     * When no name matches, for example with an empty cardType, the first known card type is used.
     * first() throws if GlobalStorage returns no card types.
     */
    override suspend fun getCardType(): CreditCardType?
    = GlobalStorage.getCardTypes().firstOrNull { it.name == cardType } ?: GlobalStorage.getCardTypes().first()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cardNumber)
        dest.writeString(cvv)
        dest.writeString(expDate)
        dest.writeString(firstName)
        dest.writeString(lastName)
        dest.writeString(cardType)
        dest.writeString(email)
        dest.writeString(address)
        dest.writeString(city)
        dest.writeString(zipcode)
        dest.writeString(country)
    }

    companion object CREATOR: Parcelable.Creator<RawCardInformation> {

        override fun createFromParcel(p0: Parcel): RawCardInformation {
            // The eleven strings are read in exactly the order writeToParcel writes them.
            // Reordering one side without the other silently swaps fields.
            return RawCardInformation(p0.readString()!!, p0.readString()!!, p0.readString()!!, p0.readString()!!, p0.readString()!!, p0.readString()!!, p0.readString()!!, p0.readString()!!, p0.readString()!!, p0.readString()!!, p0.readString()!!)
        }

        override fun newArray(p0: Int): Array<RawCardInformation?> {
            return arrayOfNulls(p0)
        }
    }
}
