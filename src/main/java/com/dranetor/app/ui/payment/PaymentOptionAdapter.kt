/*
 * Shows payment options as rows with a currency icon, name, formatted amount and selection
 * indicator, and tracks one selected row. Each bind runs inside a coroutine launched on the held
 * scope. Clicking a row calls selectItem, which stores the index, redraws the previous and new
 * rows, and then passes the chosen option to the listener set through setOnItemSelectedListener.
 * getItemCount reads paymentOptions, so the list should be assigned before rows are shown.
 */
package com.dranetor.app.ui.payment

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.payment.PaymentOption
import com.dranetor.app.ui.main.MainViewHolder
import com.dranetor.app.util.WeakDelegate
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.getColorCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PaymentOptionAdapter(coroutineScope: CoroutineScope) : RecyclerView.Adapter<MainViewHolder>() {
    /**
     * When this getter yields null, onBindViewHolder launches nothing and the row stays unbound.
     */
    val coroutineScope by WeakDelegate(coroutineScope)

    var paymentOptions: List<PaymentOption> = listOf()
    /**
     * -1 means no row is selected, and only selectItem changes the value.
     */
    var selectedIndex: Int = -1
        private set
    private var onItemSelectedListener: ((PaymentOption) -> Unit)? = null

    fun setOnItemSelectedListener(listener: ((PaymentOption) -> Unit)?) {
        onItemSelectedListener = listener
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        coroutineScope?.launch {
            // The position captured at bind time is used when the coroutine runs, so the item is
            // read at that later moment.
            val item = paymentOptions[position]
            val currency = item.getCurrency()
            with(holder.itemView) {
                val icon = findViewById<ImageView>(R.id.currency_icon).apply {
                    setImageResource(currency.icon)
                    // For "ELI" the tint is cleared so the icon keeps its own colours, while every
                    // other currency is tinted with its colour.
                    if (currency.display_name != "ELI") {
                        imageTintList = ColorStateList.valueOf(currency.color)
                    } else {
                        imageTintList = null
                    }
                }

                findViewById<TextView>(R.id.currency_name).text = currency.name
                findViewById<TextView>(R.id.balance_amount).apply {
                    // The EUR branch replaces the icon set above with a fixed drawable and formats
                    // the amount with formatMoney instead of formatCurrency.
                    if (currency.display_name == "EUR") {
                        icon.setImageResource(R.drawable.euro_icon_black)
                        text = formatMoney(item.amount.toDouble())
                    } else {
                        icon.setImageResource(currency.icon)
                        text = formatCurrency(item.amount.toDouble(), currency).toString()
                    }
                }
                findViewById<ImageView>(R.id.selected_indicator).apply {
                    // The selected row's indicator is greenyBlue and the others are white, so the
                    // rebind triggered by selectItem moves the highlight.
                    if (position == selectedIndex) {
                        imageTintList = ColorStateList.valueOf(context.getColorCompat(R.color.greenyBlue))
                    } else {
                        imageTintList = ColorStateList.valueOf(Color.WHITE)
                    }
                }
                setOnClickListener {
                    // adapterPosition is read at click time instead of the bound position, so the
                    // index follows later list changes.
                    selectItem(holder.adapterPosition)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder =
        MainViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_crypto_balance,
                parent,
                false
            )
        )

    fun selectItem(index: Int) {
        // The old and new rows are both notified so the old highlight clears, for example moving
        // from 2 to 5 rebinds rows 2 and 5.
        val lastSelectedIndex = selectedIndex
        selectedIndex = index
        notifyItemChanged(lastSelectedIndex)
        notifyItemChanged(selectedIndex)

        // The listener runs only after the new index is stored and both rows are notified.
        onItemSelectedListener?.invoke(paymentOptions[index])
    }

    override fun getItemCount(): Int = paymentOptions.size
}
