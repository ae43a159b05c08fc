/*
 * Shows a list of balances as RecyclerView rows, each filled with a currency name and a formatted
 * amount inside a coroutine launched on the scope passed in. The scope is read through
 * WeakDelegate as nullable, and binding does nothing when it is null. Assigning a new balances
 * list rebinds every row.
 */
package com.dranetor.app.ui.main.wallet

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dranetor.app.R
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.ui.main.MainViewHolder
import com.dranetor.app.util.WeakDelegate
import com.dranetor.app.util.formatCurrency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StableCurrencyAdapter(coroutineScope: CoroutineScope) : RecyclerView.Adapter<MainViewHolder>() {
    private val scopeHolder = WeakDelegate(coroutineScope)
    /**
     * Read on every bind; null here leaves the row unfilled.
     */
    val coroutineScope: CoroutineScope? by scopeHolder
    var balances: List<Balance> = emptyList()
        set(value) {
            // Rebinds all rows after any assignment, even an unchanged list.
            field = value; notifyDataSetChanged()
        }

    /**
     * Read when a row is clicked, so a later assignment also affects rows that are already bound.
     */
    var itemClickListener: ((Balance) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MainViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.list_item_stable_currency, parent, false)
        )

    override fun getItemCount() = balances.size

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        // Taken before launching, so the coroutine works on the item at this position at bind
        // time.
        val balance = balances[position]
        coroutineScope?.launch {
            holder.itemView.apply {
                val currency = balance.getCurrency()
                findViewById<TextView>(R.id.currency_name).text = currency?.name
                findViewById<TextView>(R.id.balance_amount).text = formatCurrency(balance.euro_amount, currency)
                // Only amounts above zero are set to black; zero or negative ones keep the view's
                // current color.
                if (balance.euro_amount > 0.0) {
                    findViewById<TextView>(R.id.balance_amount).setTextColor(Color.BLACK)
                }
                setOnClickListener { itemClickListener?.invoke(balance) }
            }
        }
    }
}
