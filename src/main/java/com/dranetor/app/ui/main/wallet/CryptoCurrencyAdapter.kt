/*
 * Shows one card per Balance in a RecyclerView and fills each card from a coroutine launched in a
 * weakly held scope. Assigning balances redraws the whole list. Each bind looks up the balance's
 * currency and then sets the name, code, euro amount, icon and tint. It also sets a click handler
 * that passes the balance to onBalanceClick.
 */
package com.dranetor.app.ui.main.wallet

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.ui.main.MainViewHolder
import com.dranetor.app.util.WeakDelegate
import com.dranetor.app.util.dp
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.formatMoney
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CryptoCurrencyAdapter(coroutineScope: CoroutineScope) :
    RecyclerView.Adapter<MainViewHolder>() {

    /**
     * When coroutineScope reads as null, onBindViewHolder launches nothing and a recycled card
     * keeps whatever it showed before.
     */
    private val scopeDelegate = WeakDelegate(coroutineScope)
    private val coroutineScope by scopeDelegate

    var balances: List<Balance> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var onBalanceClick: ((Balance) -> Unit)? = null

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        // The balance is read when onBindViewHolder is called, its currency when the coroutine
        // runs.
        val balance = balances[position]
        coroutineScope?.launch {
            val view = holder.itemView
            val context = view.context ?: return@launch

            // If the currency lookup returns null, the card is left untouched, including any click
            // listener from an earlier bind.
            val currency = balance.getCurrency() ?: return@launch

            view.findViewById<TextView>(R.id.currency_name).text = currency.name
            view.findViewById<TextView>(R.id.currency_code).text =
                context.getString(R.string.in_currency, currency.display_name)
            view.findViewById<TextView>(R.id.currency_balance).text =
                formatMoney(balance.euro_amount)
            // Positive amounts get black text; zero and negative amounts get grey.
            view.findViewById<TextView>(R.id.currency_balance).setTextColor(
                if (balance.euro_amount > 0.0) Color.BLACK else context.getColorCompat(R.color.greyish)
            )
            view.findViewById<ImageView>(R.id.currency_icon).setImageResource(currency.icon)

            // ELI and GoCG icons keep their own colours, and every other icon is tinted with
            // currency.color. The else branch must clear the tint because holders are recycled and
            // may still carry a tint from another currency.
            if (!(currency.display_name == "ELI" || currency.display_name == "GoCG")) {
                view.findViewById<ImageView>(R.id.currency_icon).imageTintList = ColorStateList.valueOf(currency.color)
            } else view.findViewById<ImageView>(R.id.currency_icon).imageTintList = null



            view.setOnClickListener {
                onBalanceClick?.invoke(balance)
            }
        }
    }

    override fun getItemCount(): Int {
        return balances.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        return LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_wallet_crypto, parent, false)
            .also { view ->
                view.updateLayoutParams<ViewGroup.LayoutParams> {
                    // The card height is half of the parent's measured width after 16f.dp is taken
                    // off. For example, a 360-pixel parent where 16f.dp is 32 gives (360 - 32) / 2
                    // = 164 pixels.
                    height = (parent.measuredWidth - 16f.dp) / 2
                }
            }
            .let(::MainViewHolder)
    }
}
