/*
 * Lists three fixed legal links, each a pair of string resource ids: the row shows the first as
 * its label, and a tap hands the second to clickListener. The listener gets a resource id, not
 * text, so the caller must resolve it with a Context; while it is null, taps are ignored.
 */
package com.dranetor.app.ui.main.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.ui.main.MainViewHolder

class LinksAdapter : RecyclerView.Adapter<MainViewHolder>() {

    /**
     * Pairs of label and URL resource ids; row order and getItemCount follow this list.
     */
    private val items: List<Pair<Int, Int>> = listOf(
        R.string.terms_of_use to R.string.terms_of_use_url,
        R.string.privacy_policy to R.string.privacy_policy_url,
        R.string.license_agreement to R.string.license_agreement_url
    )

    var clickListener: ((Int) -> Unit)? = null

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val item = items[position]

        holder.itemView.findViewById<TextView>(R.id.text).setText(item.first)
        holder.itemView.setOnClickListener {
            clickListener?.let { listener ->
                listener(item.second)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        return MainViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.generic_list_item, parent, false)
        )
    }

    override fun getItemCount() = items.size
}
