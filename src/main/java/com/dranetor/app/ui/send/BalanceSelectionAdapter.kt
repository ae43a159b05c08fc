/*
 * Shows a list of balances and tracks which row is selected. Each row is filled inside a coroutine
 * launched on the scope passed to the constructor. The icon, tint, name and formatted amount come
 * from the balance's currency, and a selection indicator is tinted by comparing the row with
 * selectedPosition. Tapping a row calls selectPosition, which rebinds the old and new rows and
 * passes the chosen Balance to the listener set by setSelectionListener. The list is empty until
 * setBalances is called.
 */
package com.dranetor.app.ui.send

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.ui.main.MainViewHolder
import com.dranetor.app.util.WeakDelegate
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.getColorCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BalanceSelectionAdapter(coroutineScope: CoroutineScope) : RecyclerView.Adapter<MainViewHolder>() {
    /**
     * Held through WeakDelegate, so the getter is nullable; when it returns null, onBindViewHolder
     * leaves the row untouched.
     */
    val coroutineScope: CoroutineScope? by WeakDelegate(coroutineScope)

    private var balances: List<Balance> = listOf()
    /**
     * -1 means no row is selected yet. On the first selection, selectPosition passes this -1 to
     * notifyItemChanged as the old position.
     */
    var selectedPosition: Int = -1
        private set
    private var selectionListener: ((Balance) -> Unit)? = null

    override fun getItemCount(): Int {
        return balances.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_crypto_balance, parent, false)
        return MainViewHolder(view)
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        var cs: CoroutineScope? = this.coroutineScope
        if (cs != null) {
            cs.launch {
                val balance = balances[position]
                val currency = balance.getCurrency()
                // A balance without a currency leaves the row showing whatever the recycled view
                // held before.
                if (currency != null) {
                    val itemView = holder.itemView
                    itemView.findViewById<ImageView>(R.id.currency_icon)
                        .setImageResource(currency.icon)
                    // ELI keeps the drawable's own colours because its tint is cleared; every
                    // other currency's icon is tinted with its currency colour.
                    if (currency.display_name != "ELI") {
                        itemView.findViewById<ImageView>(R.id.currency_icon).imageTintList =
                            ColorStateList.valueOf(currency.color)

                    } else {
                        itemView.findViewById<ImageView>(R.id.currency_icon).imageTintList =
                            null
                    }
                    itemView.findViewById<TextView>(R.id.currency_name)
                        .setText(currency.name)
                    // EUR replaces the icon set above with a black euro drawable and formats with
                    // formatMoney instead of formatCurrency.
                    if (currency.display_name == "EUR") {
                        itemView.findViewById<ImageView>(R.id.currency_icon)
                            .setImageResource(R.drawable.euro_icon_black)
                        itemView.findViewById<TextView>(R.id.balance_amount)
                            .setText(formatMoney(balance.amount.toDouble()))
                    } else {
                        itemView.findViewById<TextView>(R.id.balance_amount)
                            .setText(
                                formatCurrency(balance.amount.toDouble(), currency).toString()
                            )
                    }
                    // Both branches set a tint, so a recycled view that was once selected is reset
                    // to white.
                    if (position == selectedPosition) {
                        itemView.findViewById<ImageView>(R.id.selected_indicator)
                            .imageTintList = ColorStateList.valueOf(
                            itemView.context.getColorCompat(R.color.greenyBlue)
                        )
                    } else {
                        itemView.findViewById<ImageView>(R.id.selected_indicator)
                            .imageTintList = ColorStateList.valueOf(
                            Color.WHITE
                        )
                    }
                    itemView.setOnClickListener {
                        // Reads adapterPosition at click time rather than the bound position, so
                        // the click matches the row's current place in the list.
                        selectPosition(holder.adapterPosition)
                    }
                }
            }
        }
    }

    fun getBalances(): List<Balance> {
        return this.balances
    }

    fun selectPosition(position: Int) {
        val oldPosition = selectedPosition
        selectedPosition = position
        // Notifying both rows makes them rebind, which moves the indicator tint from the old row
        // to the new one.
        notifyItemChanged(oldPosition)
        notifyItemChanged(position)
        selectionListener?.invoke(balances[position])
    }

    fun setBalances(value: List<Balance>) {
        // Replaces the list without notifying the adapter and without resetting selectedPosition.
        this.balances = value
    }

    fun setSelectionListener(value: ((Balance) -> Unit)?) {
        this.selectionListener = value
    }
}
