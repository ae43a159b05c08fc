/*
 * Shows a paged list of wallet transactions, one row per item, with a footer slot after the last
 * item. On creation it fetches the currency list in the background and asks the paged data source
 * for its first 20-item page. Binding needs the currency list; for type 7 rows it also needs the
 * ExchangeOffer fetched by loadItem. getItemViewType and onCreateViewHolder decide together
 * whether the footer slot is a loading spinner, an empty message or a no-match-for-filter message.
 */
package com.dranetor.app.ui.main.wallet

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.PaginatedResponse
import com.dranetor.app.api.exchange.ExchangeOffer
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.api.transaction.Transaction
import com.dranetor.app.ui.main.MainViewHolder
import com.dranetor.app.util.EmptyStateViewHolder
import com.dranetor.app.util.MainItemViewHolder
import com.dranetor.app.util.PaginatedAdapter
import com.dranetor.app.util.forId
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TransactionAdapter (coroutineScope: CoroutineScope, itemCallback : suspend (Int) -> PaginatedResponse<Transaction>):
        PaginatedAdapter<Transaction>(coroutineScope, itemCallback) {
    /**
     * Set by the owner; each bound row's click passes that row's Transaction to it, and nothing
     * happens while it is null.
     */
    var onItemClick: ((Transaction) -> Unit)? = null

    /**
     * Stays null until the init coroutine loads it; while null, bindItem returns before filling
     * any row text.
     */
    var currencies: List<Currency>? = null
    /**
     * Only read when the list is empty and fully loaded, to pick the filter message (-3) over the
     * plain empty message (-2).
     */
    var filterActive = false

    init {
        // `currencies` is assigned before the SEPA account call, and the rows bound meanwhile are
        // rebound once it arrives.
        coroutineScope.launch {
            currencies = GlobalStorage.getCurrencies()
            notifyDataSetChanged()
            ElipayApi.deposit.getSepaAccounts().apply {
                firstOrNull()?.let { setSepaReference(it.reference_number) }
            }
        }

        // The page size is set before the first loadNextPage so that the first request already
        // uses 20.
        dataSource.pageSize = 20
        dataSource.loadNextPage()
    }

    override fun createItemViewHolder(inflater: LayoutInflater, parent: ViewGroup): MainViewHolder {
        return MainViewHolder(inflater.inflate(R.layout.list_item_transaction, parent, false))
    }

    /**
     * Returned as the footer layout by getFooterLayoutId.
     */
    private var emptyLayoutId : Int? = R.layout.transactions_empty

    private fun setSepaReference(ref: String) {
    }

    override fun getFooterLayoutId(): Int? = emptyLayoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // The negative view types come from getItemViewType for the footer slot; 0 and any other
        // value build a normal transaction row.
        return when (viewType) {
            -2 -> EmptyStateViewHolder(inflater.inflate(R.layout.transactions_empty, parent, false))
            -3 -> EmptyStateViewHolder(inflater.inflate(R.layout.no_transaction_filter, parent, false))
            -1 -> MainItemViewHolder(inflater.inflate(R.layout.lazy_loader_spinner, parent, false))
            else -> createItemViewHolder(inflater, parent)
        }
    }

    /**
     * Early returns leave the row with whatever text and icon it was inflated or recycled with,
     * e.g. when the currency list has not loaded yet or item.currency has no match in it.
     */
    override fun bindItem(holder: MainViewHolder, item: Transaction, position: Int, loaded: Any?) {
        with(holder.itemView) {
            alpha = 1f
            // This local shadows the field, so the rest of the method works on one non-null
            // snapshot.
            val currencies = this@TransactionAdapter.currencies ?: return
            val currency = currencies.firstOrNull { it.id == item.currency } ?: return
            val iconImg: ImageView = findViewById(R.id.transaction_icon)
            iconImg.setImageResource(item.getIcon(currency))

            val transactionTitle = findViewById<TextView>(R.id.transaction_name)
            //Transaction title
            if (item.transaction_type == 0) {
                transactionTitle.text = item.extra?.store
            } else {
                if (item.transaction_type == 7 && item.currency == 10) {
                    // Only an ExchangeOffer is accepted here, which is what loadItem fetches for
                    // type 7 rows; any other value, including null, stops the bind.
                    val exchange = loaded as? ExchangeOffer ?: return
                    val fiat = (this@TransactionAdapter.currencies ?: return).forId(exchange.currency_from) ?: return
                    transactionTitle.text = context.getString(
                        R.string.sold_currency,
                        fiat.display_name
                    )
                } else if (item.transaction_type == 5) {
                    transactionTitle.text = context.getString(R.string.sent_currency, currency.display_name)
                } else transactionTitle.setText(
                    GlobalStorage.transactionTypes[item.transaction_type] ?: R.string.transaction_purchase
                )
            }

            val transactionDate = findViewById<TextView>(R.id.transaction_date)
            // With an English locale a date in early March renders as "05. Mar".
            transactionDate.text = SimpleDateFormat("dd. MMM", Locale.getDefault()).format(item.datetime)
            // For EUR rows the title set above is replaced by a payment-method label when the sepa
            // flag or a card type is present.
            if (currency.display_name == "EUR") {
                if (item.extra?.sepa != null || item.extra?.credit_card_type != null) {
                    findViewById<TextView>(R.id.transaction_name).text =  when {
                        item.extra?.sepa == true -> {
                            "SEPA"
                        }
                        // Any card type other than "Visa" is labelled Mastercard; a masked number
                        // "****1234" gives "Visa ••••1234".
                        item.extra?.credit_card_type == "Visa" -> {
                            "Visa ••••" + item.extra?.masked_credit_card_number?.takeLast(4)
                        }
                        else -> {
                            "Mastercard ••••" + item.extra?.masked_credit_card_number?.takeLast(4)
                        }
                    }
                }

                //Amount
                if (item.isOutgoing) {
                    findViewById<TextView>(R.id.transaction_amount).text = formatMoney(item.amount.toDouble(), "-")
                    findViewById<TextView>(R.id.transaction_amount).setTextColor(Color.BLACK)
                } else {
                    findViewById<TextView>(R.id.transaction_amount).text = formatMoney(item.amount.toDouble())
                    findViewById<TextView>(R.id.transaction_amount).setTextColor(Color.parseColor("#4e7a7f"))
                }

                //Euro amount
                if (item.transaction_type == 7) {
                    // A type 7 EUR row shows the amount given up in the source currency with a "-"
                    // prefix, e.g. the fiat amount of the exchange.
                    val exchange = loaded as? ExchangeOffer ?: return

                    val fiat = (this@TransactionAdapter.currencies ?: return).forId(exchange.currency_from) ?: return
                    findViewById<TextView>(R.id.euro_amount).text = formatCurrency(exchange.amount_from.toDouble(), fiat, "-")
                } else {
                    findViewById<TextView>(R.id.euro_amount).text = "Euro Token"
                }
            } else {
                // For a non-EUR payment the euro amount is the main figure, with the currency
                // amount below it; a missing amount_euro shows as 0.
                if (item.transaction_type == 0) { //payment
                    findViewById<TextView>(R.id.transaction_amount).text = formatMoney(item.extra?.amount_euro?.toDouble() ?: 0.0, "-")
                    findViewById<TextView>(R.id.transaction_amount).setTextColor(Color.BLACK)
                    findViewById<TextView>(R.id.euro_amount).text = formatCurrency(item.amount.toDouble(), currency, "-").toString()
                } else if (item.transaction_type == 7) {
                    // A type 7 non-EUR row shows the received currency amount in teal and the
                    // exchange's amount_from below it.
                    val exchange = loaded as? ExchangeOffer ?: return

                    findViewById<TextView>(R.id.transaction_amount).text = formatCurrency(item.amount.toDouble(), currency).toString()
                    findViewById<TextView>(R.id.transaction_amount).setTextColor(Color.parseColor("#4e7a7f"))
                    findViewById<TextView>(R.id.euro_amount).text = formatMoney(exchange.amount_from.toDouble())
                } else {
                    if (item.isOutgoing) {
                        findViewById<TextView>(R.id.transaction_amount).text = formatCurrency(item.amount.toDouble(), currency,"-").toString()
                        findViewById<TextView>(R.id.transaction_amount).setTextColor(Color.BLACK)
                        findViewById<TextView>(R.id.euro_amount).text = formatMoney(item.extra?.amount_euro?.toDouble() ?: 0.0)
                    } else {
                        findViewById<TextView>(R.id.transaction_amount).text = formatCurrency(item.amount.toDouble(), currency).toString()
                        findViewById<TextView>(R.id.transaction_amount).setTextColor(Color.parseColor("#4e7a7f"))
                        findViewById<TextView>(R.id.euro_amount).text = formatMoney(item.extra?.amount_euro?.toDouble() ?: 0.0)
                    }
                }
            }

            // The listener is set on every bind that reaches here, so a recycled row always
            // reports its current item.
            setOnClickListener { onItemClick?.invoke(item) }
        }
    }

    /**
     * Only type 7 rows need extra data; item.connection is sent as a string to get the exchange
     * details used by bindItem.
     */
    override suspend fun loadItem(item: Transaction): Any? {
        return if (item.transaction_type == 7) {
            ElipayApi.exchange.exchangeDetails(item.connection.toString())
        } else null
    }

    override fun getItemViewType(position: Int): Int {
        // Position equal to dataSource.size is the footer slot after the last item. With 0 items
        // and the end reached, it is -2, or -3 when a filter is active; in every other case,
        // including an empty list still loading, it is the -1 spinner.
        return if (position == dataSource.size) {
            if (dataSource.isEmpty() && dataSource.endReached && !filterActive)
                -2
            else if (dataSource.isEmpty() && dataSource.endReached && filterActive)
                -3
            else -1
        } else 0
    }
}
