/*
 * Binds referral users to list rows, each showing a name or email plus a status and earned-amount
 * pair. The pair depends on whether the user is activated, how much was claimed and whether names
 * are present. Amounts are formatted with the Currency whose id matches the user's currencyId,
 * looked up from currencies at bind time. Assigning either currencies or referralUsers_ replaces
 * the data and redraws every row.
 */
package com.dranetor.app.ui.loyalty

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.dranetor.app.R
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.api.loyalty.RefferalUser
import com.dranetor.app.ui.main.MainViewHolder
import com.dranetor.app.util.formatCurrency

import java.text.SimpleDateFormat

class ReferralAdapter : RecyclerView.Adapter<MainViewHolder>() {
    /**
     * Backing list, read by position in onBindViewHolder and replaced only through referralUsers_.
     */
    private var referralUsers = emptyList<RefferalUser>()
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val view = holder.itemView
        val referralUser = referralUsers[position]
        val context = view.context
        view.findViewById<AppCompatTextView>(R.id.user_name).apply {
            // The email is used only when both names are null; otherwise the two names are joined
            // with a space.
            text = if (referralUser.first_name == null && referralUser.last_name == null) referralUser.email else "${referralUser.first_name} ${referralUser.last_name}"
        }
        if (referralUser.activated) {
            // Cleared first, so a currency missing from the list leaves the row blank rather than
            // showing the values of the user it was last bound to.
            view.findViewById<TextView>(R.id.btc_earned).text = ""
            view.findViewById<TextView>(R.id.status).text = ""
            val currency = currencies.firstOrNull {
                it.id == referralUser.currencyId
            } ?: return
            // A null claimed fails this check and takes the else branch, which formats 0.0 with a
            // "+" prefix. An exact zero instead shows the joined status with no amount.
            if (referralUser.claimed?.toDouble() == 0.0) {
                view.findViewById<TextView>(R.id.btc_earned).text = ""

                view.findViewById<TextView>(R.id.status).apply {
                    setText(R.string.joined_successfully)
                }
            } else {
                view.findViewById<TextView>(R.id.btc_earned).text = formatCurrency(referralUser.claimed?.toDouble() ?: 0.0, currency, "+")

                view.findViewById<TextView>(R.id.status).apply {
                    // Uses the default locale, so a purchase on the fifth of March shows as "5.
                    // Mar" in English.
                    text = SimpleDateFormat("d. MMM").format(referralUser.purchaseDate)
                }
            }

        } else {
            // An unactivated user without names is still waiting for identification; one with a
            // name is waiting for a purchase.
            if (referralUser.first_name == null && referralUser.last_name == null) {
                view.findViewById<TextView>(R.id.btc_earned).text = ""
                view.findViewById<TextView>(R.id.status).apply {
                    text = context.getString(R.string.waiting_for_identification)
                }
            } else {
                view.findViewById<TextView>(R.id.btc_earned).text = ""
                view.findViewById<TextView>(R.id.status).apply {
                    text = context.getString(R.string.waiting_for_purchase)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        return MainViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_referral, parent, false))
    }

    /**
     * Needed to render amounts; rows already bound re-render when it is assigned.
     */
    var currencies: List<Currency> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return referralUsers.size
    }

    /**
     * Public accessor for the row data; assigning a new list triggers a full refresh rather than
     * per-item updates.
     */
    var referralUsers_: List<RefferalUser>
        get() = referralUsers
        set(value) {
            referralUsers = value
            notifyDataSetChanged()
        }
}
