/*
 * Shows a fixed list of AccountRank entries in a RecyclerView, one account_rank_component row per
 * entry. Rows are inflated without data and filled at bind time. The name goes to tv_description
 * and the label to tv_label, and a non-zero colour tints the ticker and both texts.
 */
package com.dranetor.app.ui.kycNew

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.ui.main.MainViewHolder

class AccountRankAdapter(
    private val ranks: List<AccountRank>
) : RecyclerView.Adapter<MainViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ) = MainViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.account_rank_component, parent, false)
    )

    /**
     * The count follows the list passed in at construction, and nothing here changes that list.
     */
    override fun getItemCount() = ranks.size

    override fun onBindViewHolder(
        holder: MainViewHolder,
        position: Int
    ) {
        holder.itemView.run {
            val rank = ranks[position]
            // Zero means no colour was given, so the layout's own tint and text colours are left
            // as they are.
            if (rank.tickerColor != 0) {
                findViewById<ImageView>(R.id.ticker)
                    .apply {
                        imageTintList = ColorStateList.valueOf(rank.tickerColor)
                    }
                findViewById<TextView>(R.id.tv_description).setTextColor(rank.tickerColor)
                findViewById<TextView>(R.id.tv_label).setTextColor(rank.tickerColor)
            }
            findViewById<TextView>(R.id.tv_description).apply {
                text = rank.Name
            }
            findViewById<TextView>(R.id.tv_label).apply {
                text = rank.Label
            }
        }
    }
}
