/*
 * Carries optional payment and transfer details for one transaction across an Android Parcel, for
 * example between screens. writeToParcel writes the fields in a fixed order, and Creator rebuilds
 * the object by reading them back in that same order. Each nullable Int, Boolean and Double is
 * preceded by a presence flag, while strings are written directly because Parcel stores null
 * strings itself.
 */
package com.dranetor.app.api.transaction

import android.os.Parcel
import android.os.Parcelable

data class TransactionExtra (
    val paymentId: Int?,
    val orderId: Int?,
    val type: String?,
    val store: String?,
    val address_from: String?,
    val address_to: String?,
    val amount_euro: String?,
    val credit_card_type: String?,
    val withdraw_fee_amount: String?,
    val withdraw_amount_euro: String?,
    val masked_credit_card_number: String?,
    val deposit_fee: String?,
    val deposit_fee_amount: String?,
    val sepa: Boolean?,
    val NetworkFee: Double?,
    val TotalFee: Double?
): Parcelable {

    /**
     * The reads here must match writeToParcel one for one, so adding, removing or reordering a
     * field means changing both methods together, or every later field is read from the wrong
     * place.
     */
    class Creator : Parcelable.Creator<TransactionExtra> {
        override fun createFromParcel(parcel: Parcel): TransactionExtra {
            return TransactionExtra(
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if (parcel.readInt() != 0) parcel.readDouble() else null,
                if (parcel.readInt() != 0) parcel.readDouble() else null,
            )
        }
        override fun newArray(size: Int): Array<TransactionExtra?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    /**
     * Returns 0 because no field is a file descriptor or any other special object.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (paymentId != null) {
            parcel.writeInt(1)
            parcel.writeInt(paymentId)
        } else parcel.writeInt(0)
        if (orderId != null) {
            parcel.writeInt(1)
            parcel.writeInt(orderId)
        } else parcel.writeInt(0)
        parcel.writeString(type)
        parcel.writeString(store)
        parcel.writeString(address_from)
        parcel.writeString(address_to)
        parcel.writeString(amount_euro)
        parcel.writeString(credit_card_type)
        parcel.writeString(withdraw_fee_amount)
        parcel.writeString(withdraw_amount_euro)
        parcel.writeString(masked_credit_card_number)
        parcel.writeString(deposit_fee)
        parcel.writeString(deposit_fee_amount)
        // Parcel has no nullable boolean write, so sepa is encoded as ints: a presence flag and
        // then its value.
        if (sepa != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (sepa) 1 else 0)
        } else parcel.writeInt(0)
        if (NetworkFee != null) {
            parcel.writeInt(1)
            parcel.writeDouble(NetworkFee)
        } else parcel.writeInt(0)
        if (TotalFee != null) {
            parcel.writeInt(1)
            parcel.writeDouble(TotalFee)
        } else parcel.writeInt(0)
    }

}
