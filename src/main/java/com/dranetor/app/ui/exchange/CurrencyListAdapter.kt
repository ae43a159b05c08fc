/*
 * Shows currencies in a RecyclerView with at most one selected row and reports taps to an optional
 * listener. Assigning currencies rebinds every row and carries the selection over by equality. A
 * tap goes through selectItem, which moves the highlight and then passes the tapped currency to
 * itemClickListener. selectedPosition is the shared state that onBindViewHolder reads to tint the
 * indicator.
 */
package com.dranetor.app.ui.exchange

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.ui.main.MainViewHolder
import com.dranetor.app.util.getColorCompat

class CurrencyListAdapter : RecyclerView.Adapter<MainViewHolder>() {
    var currencies: List<Currency> = listOf()
        set(value) {
            // This is read before the list is replaced. getOrNull yields null when
            // selectedPosition is -1 or out of range, so no selection is carried over in that
            // case.
            val selected = field.getOrNull(selectedPosition)
            field = value
            selectedPosition = if (selected == null) -1 else value.indexOf(selected)
            // Every row is redrawn; selectedPosition follows the previously selected currency,
            // or is cleared if that currency is no longer in the list.
            notifyDataSetChanged()
        }
    var itemClickListener: ((Currency) -> Unit)? = null

    /**
     * -1 means no row is selected, the same value as RecyclerView.NO_POSITION.
     */
    var selectedPosition = -1

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val cryptoCurrency = currencies[position]
        holder.itemView.run {
            // The icon tint below is set in both branches because rows are recycled. Without the
            // null branch, an ELI row could inherit the tint of the currency the view showed
            // before.
            findViewById<ImageView>(R.id.currency_icon).setImageResource(cryptoCurrency.icon)

            // The ELI icon keeps its own colours, all others are tinted with the currency colour
            if (cryptoCurrency.display_name != "ELI")
                findViewById<ImageView>(R.id.currency_icon).imageTintList =
                    ColorStateList.valueOf(cryptoCurrency.color)
            else
                findViewById<ImageView>(R.id.currency_icon).imageTintList = null

            findViewById<TextView>(R.id.currency_name).text =
                "${cryptoCurrency.name} (${cryptoCurrency.display_name})"

            // Both branches assign a tint so a recycled row never keeps the highlight from an
            // earlier binding.
            if (position == selectedPosition)
                findViewById<ImageView>(R.id.selected_indicator).imageTintList = ColorStateList.valueOf(
                    context.getColorCompat(R.color.greenyBlue)
                )
            else
                findViewById<ImageView>(R.id.selected_indicator).imageTintList =
                    ColorStateList.valueOf(Color.WHITE)

            // adapterPosition is read at click time rather than capturing position, because the
            // bound position can go stale after list changes. It can be NO_POSITION during
            // removal.
            setOnClickListener { selectItem(holder.adapterPosition) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val vh = MainViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_crypto_currency,
                parent,
                false
            )
        )
        return vh
    }

    /**
     * For example, if row 2 is selected and row 5 is tapped, rows 2 and 5 are rebound: row 2 turns
     * white, row 5 turns greenyBlue, and the listener receives currencies[5].
     */
    fun selectItem(position: Int){
        val oldPosition = selectedPosition
        selectedPosition = position
        notifyItemChanged(oldPosition)
        notifyItemChanged(position)

        // NO_POSITION comes from a tap on a row being removed. There is no currency to report
        // then, so the listener is skipped.
        if(position != RecyclerView.NO_POSITION){
            itemClickListener?.invoke(currencies[position])
        }
    }

    override fun getItemCount(): Int {
        return currencies.size
    }
}
