/*
 * Binds store Source entries to list rows showing the name, a subtitle, a logo or fallback icon
 * and an open-state indicator, and forwards row taps. Assigning sources refreshes the whole list.
 * Logos load through Glide with LogoLoadListener, which swaps in the category icon when a load
 * fails. When there is no usable logo, any Glide request on the view is cleared, so a recycled row
 * cannot show another store's image.
 */
package com.dranetor.app.ui.main.spots

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dranetor.app.GlideApp
import com.dranetor.app.R
import com.dranetor.app.api.stores.Source
import com.dranetor.app.ui.main.MainViewHolder
import com.dranetor.app.util.contains
import com.dranetor.app.util.getColorCompat
import kotlinx.android.synthetic.main.list_item_store.view.*
import timber.log.Timber

class StoreListAdapter : RecyclerView.Adapter<MainViewHolder>() {
    var onItemClick: ((source: Source, position: Int) -> Unit)? = null
    var sources : List<Source> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    override fun onBindViewHolder(holder: MainViewHolder, position: Int) = holder.itemView.run {
        val source = sources[position]

        store_name.text = source.name

        when {
            // A source counts as online when its source_type is 1 or it has a tag named online.
            // Online rows show a fixed subtitle and hide the indicator.
            source.source_type == 1 || source.tags.contains { it.name == "online" } -> {
                store_subtitle.setText(R.string.online_stores)
                store_open_indicator.visibility = View.GONE
            }
            else -> {
                store_subtitle.text = source.city
                store_open_indicator.visibility = View.VISIBLE
            }
        }

        val logo = source.logo

        store_logo.clipToOutline = true
        // A null logo, or a URL containing default_store_logo.png, falls through to the icon
        // branch.
        if (logo != null && !logo.contains("default_store_logo.png")) {
            store_logo.visibility = View.VISIBLE
            store_icon.visibility = View.GONE
            GlideApp.with(store_logo)
                .load(logo)
                .dontAnimate()
                .listener(LogoLoadListener(this, source))
                .into(store_logo)
        } else {
            // Clearing cancels any load still aimed at this recycled view, so it cannot later
            // overwrite the icon state set below.
            GlideApp.with(store_logo).clear(store_logo)
            store_icon.visibility = View.VISIBLE
            store_logo.visibility = View.INVISIBLE

            if (source.source_type == 1 || source.tags.contains { it.name == "online" }) {
                store_icon?.setImageResource(R.drawable.store_category_web)
            } else {
                store_icon?.setImageResource(source.mainCategory?.getIcon() ?: R.drawable.transparent)
            }
        }

        // The indicator is green when source_opened is true, when the source has an online tag, or
        // when every working-hours entry is empty, which also holds for an empty list. Otherwise
        // it is peach.
        store_open_indicator.imageTintList = ColorStateList.valueOf(when {
            source.source_opened == true -> context.getColorCompat(R.color.light_sea_green)
            source.tags.contains { it.name == "online" } -> context.getColorCompat(R.color.light_sea_green)
            source.new_working_hours.all { it.isEmpty() } -> context.getColorCompat(R.color.light_sea_green)
            else -> context.getColorCompat(R.color.dark_peach)
        })

        group_container.setOnClickListener {
            // adapterPosition is read when the click happens, so it reflects any moves made after
            // binding.
            onItemClick?.invoke(source, holder.adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MainViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_store, parent, false)
        )

    override fun getItemCount() = sources.size

    class LogoLoadListener(private val view: View, private val source: Source) : RequestListener<Drawable> {

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            Timber.e(e)

            // Fall back to the category icon when the logo cannot be loaded
            with(view) {
                store_icon.visibility = View.VISIBLE
                store_logo.visibility = View.INVISIBLE
                store_icon.setImageResource(source.mainCategory?.getIcon() ?: R.drawable.transparent)
            }

            // Returning true tells Glide the failure is already handled, so the target's own
            // failure handling is skipped.
            return true
        }

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            // Returning false lets Glide deliver the drawable to the target as usual.
            return false
        }
    }
}
