/*
 * Models one parcelable transaction record and derives display facts from its numeric type code:
 * direction, deposit kind and a drawable icon. Type codes are matched against the companion
 * constants, and currency is an id resolved against GlobalStorage's currency list. There are two
 * icon lookups. The suspend one resolves the currency itself, while the plain one takes an
 * already-resolved Currency and also covers euro deposits and more coins.
 */
package com.dranetor.app.api.transaction

import android.os.Parcelable
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.globalData.Currency
import kotlinx.android.parcel.Parcelize
import java.util.Date

@Parcelize
data class Transaction (
    val id: Int,
    val datetime: Date,
    val external_id: String,
    val transaction_type: Int,
    val account: Int,
    val side: Int,
    val currency: Int,
    val extra: TransactionExtra?,
    val amount: String,
    val connection: String?
) : Parcelable {


    /**
     * Codes compared against transaction_type; any other value falls through to the default circle
     * icon in both getIcon versions.
     */
    companion object{
        const val TYPE_PURCHASE = 0
        const val TYPE_DEPOSIT = 1
        const val TYPE_WITHDRAW = 2
        const val TYPE_TRANSFER = 5
        const val TYPE_REFUND = 6
        const val TYPE_EXCHANGE = 7
    }

    /**
     * Matches the currency field against currency ids; first throws NoSuchElementException when no
     * currency has that id.
     */
    suspend fun getCurrency() : Currency{
        return GlobalStorage.getCurrencies().first { it.id == currency }
    }

    /**
     * Withdraw, transfer and purchase always count as outgoing; an exchange counts only when side
     * is 0, so an exchange with side 1 returns false.
     */
    val isOutgoing: Boolean get() {
        return listOf(TYPE_WITHDRAW, TYPE_TRANSFER, TYPE_PURCHASE).contains(transaction_type)||
                (transaction_type == TYPE_EXCHANGE && side == 0)
    }

    /**
     * Calls getCurrency for exchanges, so it can suspend or throw. An exchange whose currency
     * displays as EUR gets the sell icon, and other known names get their buy icon.
     */
    suspend fun getIcon(): Int{
        return when{
            transaction_type  == TYPE_PURCHASE ->{
                R.drawable.transaction_purchase
            }
            arrayOf(TYPE_DEPOSIT, TYPE_REFUND).contains(transaction_type) ->{
                R.drawable.transaction_deposit
            }
            arrayOf(TYPE_WITHDRAW, TYPE_TRANSFER).contains(transaction_type)->{
                R.drawable.transaction_transfer
            }
            transaction_type == TYPE_EXCHANGE ->{
                when{
                    getCurrency().display_name == "EUR"->{
                        R.drawable.transaction_sell
                    }
                    else->{
                        when(getCurrency().display_name){
                            "ELI"->R.drawable.transaction_buy_eli
                            "BTC"->R.drawable.transaction_buy_btc
                            "ETH"->R.drawable.transaction_buy_eth
                            "BCH"->R.drawable.transaciton_buy_bch
                            "EUR"->R.drawable.transaction_buy_euro
                            "GoC"->R.drawable.ic_goc_transaction
                            else -> R.drawable.circle
                        }
                    }
                }
            }
            else->{
                R.drawable.circle
            }
        }
    }

    /**
     * A null extra or a null sepa flag both yield false; only an explicit true counts.
     */
    val isSepaDeposit: Boolean
        get() = this.extra?.sepa == true
    
    /**
     * Requires currency id 10 and either a sepa or a card type in extra; a null extra gives false.
     */
    val isEuroDeposit: Boolean
        get() = this.currency == 10 && (this.extra?.sepa != null || this.extra?.credit_card_type != null)

    /**
     * Uses the passed Currency rather than resolving the currency field. The euro-deposit branch
     * must precede the generic deposit branch, or euro deposits would get the plain deposit icon.
     */
    fun getIcon(currency: Currency): Int{
        return when{
            transaction_type  == TYPE_PURCHASE ->{
                R.drawable.transaction_purchase
            }
            transaction_type == TYPE_DEPOSIT && isEuroDeposit ->{
                R.drawable.euro_icon_transaction
            }
            arrayOf(TYPE_DEPOSIT, TYPE_REFUND).contains(transaction_type) ->{
                R.drawable.transaction_deposit
            }
            arrayOf(TYPE_WITHDRAW, TYPE_TRANSFER).contains(transaction_type)->{
                R.drawable.transaction_transfer
            }
            transaction_type == TYPE_EXCHANGE ->{
                when(currency.display_name){
                    "ELI"->R.drawable.transaction_buy_eli
                    "BTC"->R.drawable.transaction_buy_btc
                    "ETH"->R.drawable.transaction_buy_eth
                    "BCH"->R.drawable.transaciton_buy_bch
                    "BNB"->R.drawable.ic_bnb_transaction
                    "GoC"->R.drawable.ic_goc_transaction
                    "XTZ"->R.drawable.ic_xtz_transaction
                    "LTC"->R.drawable.ic_ltc_transaction
                    "VIB"->R.drawable.ic_viberate_transaction

                    "EUR"->R.drawable.transaction_sell
                    else -> R.drawable.circle
                }
            }
            else->{
                R.drawable.circle
            }
        }
    }
}
