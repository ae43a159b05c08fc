/*
 * Binds a paged list of spots into rows. Each row has a header (name, subtitle, logo or category
 * icon, open-state dot) and a nested list of the spot's sources that can be expanded. Null items
 * from paging get a placeholder view type. A spot with one source is shown as that source, with a
 * subtitle of online, distance from userLocation, or city. Expansion is stored per adapter
 * position in expandedStates: clicking a multi-source row toggles it and rebinds, while clicking a
 * single-source row sends the source to sourceClickListener.
 */
package com.dranetor.app.ui.main.spots

import android.content.res.ColorStateList
import android.location.Location
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.GlideApp
import com.dranetor.app.R
import com.dranetor.app.api.stores.Source
import com.dranetor.app.api.stores.Spot
import com.dranetor.app.ui.main.MainViewHolder
import com.dranetor.app.util.contains
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.haversineKm
import com.dranetor.app.util.roundTo
import timber.log.Timber
import com.dranetor.app.util.toFixed

class SpotGroupAdapter :
    PagedListAdapter<Spot, MainViewHolder>(SpotDiffUtil.getDiffCallback()) {

    /**
     * Keyed by adapter position, not spot id. A missing key reads as false, which means collapsed.
     */
    private val expandedStates = SparseBooleanArray()
    /**
     * Read during each bind. While it is null, single-source rows show the source city instead of
     * a distance.
     */
    var userLocation: Location? = null
    /**
     * Receives the clicked source and the row's adapter position. It is also handed to each nested
     * StoreListAdapter on bind.
     */
    var sourceClickListener: ((Source, Int) -> Unit)? = null

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val view = holder.itemView
        // Placeholder positions have null items, and getItemViewType gives them the placeholder
        // layout, so binding stops here.
        val spot = this.getItem(position) ?: return

        view.findViewById<TextView>(R.id.store_name).text = spot.name

        view.findViewById<RecyclerView>(R.id.location_list).apply {
            // The cast holds because onCreateViewHolder puts a StoreListAdapter on every spot row.
            val adapter = (this.adapter as StoreListAdapter)
            adapter.sources = spot.sources
            adapter.onItemClick = sourceClickListener

            if (spot.sources.size == 1) {
                view.findViewById<ImageView>(R.id.arrow).visibility = View.GONE

                val location = userLocation
                val source = spot.sources.first()

                view.findViewById<TextView>(R.id.store_name).text = source.name

                // A source counts as online if source_type is 1 or it has a tag named "online".
                // Online sources get the online label and no open dot.
                if (
                    source.source_type == 1 ||
                    source.tags.contains { it.name == "online" }
                ) {
                    view.findViewById<TextView>(R.id.store_subtitle).setText(R.string.online_stores)
                    view.findViewById<ImageView>(R.id.store_open_indicator).visibility = View.GONE
                } else if (location != null) {

                    // A distance of exactly 0.0 is treated as not supplied. In that case the
                    // distance is computed from the user's location, and missing source
                    // coordinates fall back to 0.0. Any other value is shown using the reported
                    // distance.
                    view.findViewById<TextView>(R.id.store_subtitle).text = when(source.distance) {
                        0.0 -> "${haversineKm(
                            location.latitude, location.longitude,
                            source.lat?.toDouble() ?: 0.0, source.lng?.toDouble() ?: 0.0
                        ).toFixed(1)} km"
                        else -> "${roundTo(source.distance, 2)} km"
                    }
                    view.findViewById<ImageView>(R.id.store_open_indicator).visibility = View.VISIBLE
                } else {
                    view.findViewById<TextView>(R.id.store_subtitle).text = source.city
                    view.findViewById<ImageView>(R.id.store_open_indicator).visibility = View.VISIBLE
                }
            } else {
                // Holders are recycled, so views that an earlier single-source bind hid are made
                // visible again here.
                view.findViewById<ImageView>(R.id.arrow).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.store_icon).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.store_open_indicator).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.store_subtitle).setText(R.string.multiple_spots)
            }

            when {
                // Every bind sets the nested list's visibility and the arrow rotation, so a
                // recycled row never keeps another position's expansion.
                expandedStates.get(position) -> {
                    this.visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.arrow).rotation = 90.0f
                }
                else -> {
                    this.visibility = View.GONE
                    view.findViewById<ImageView>(R.id.arrow).rotation = 0.0f
                }
            }
        }

        // Green when any source is online, currently open or has no working hours at all
        val openIndicator = view.findViewById<ImageView>(R.id.store_open_indicator)
        // all is true for an empty new_working_hours list, so a source without hour entries counts
        // as open. If no source is online, open or without hours, the dot is dark_peach.
        val openColor = when {
            spot.sources.any { it.source_type == 1 || it.tags.contains { tag -> tag.name == "online" } } ||
                    spot.sources.any { it.source_opened == true }  ||
                    spot.sources.any { it.new_working_hours.all { it.isEmpty() } } ->
                view.context.getColorCompat(R.color.light_sea_green)
            else -> view.context.getColorCompat(R.color.dark_peach)
        }
        openIndicator.imageTintList = ColorStateList.valueOf(openColor)

        when {
            // Only a non-null logo that isn't the default image is loaded. A null logo makes the
            // comparison false, so it falls to the icon branch along with the default logo.
            spot.logo?.contains("default_store_logo.png") == false -> {
                view.findViewById<ImageView>(R.id.store_logo).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.store_icon).visibility = View.GONE

                val logoImageView = view.findViewById<ImageView>(R.id.store_logo)

                // If this load fails, GlideLogoListener switches the row back to the category
                // icon.
                GlideApp.with(logoImageView)
                    .load(spot.logo)
                    .dontAnimate()
                    .listener(GlideLogoListener(view, spot))
                    .into(logoImageView)
            }

            else -> {
                // Clearing cancels any load still pending from the holder's previous spot, so that
                // logo cannot appear in this recycled row later.
                view.findViewById<ImageView>(R.id.store_logo).let { GlideApp.with(it).clear(it) }
                view.findViewById<ImageView>(R.id.store_icon).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.store_logo).visibility = View.INVISIBLE

                Timber.d(spot.mainCategory.toString())

                // For one source, an online source gets the web icon, otherwise the source's
                // category icon. For several sources, the spot's category icon is used. A missing
                // category gives a transparent drawable.
                when (spot.sources.size == 1) {
                    true -> {
                        val mainSource = spot.sources.first()

                        when
                        {
                            mainSource.source_type == 1 || mainSource.tags.
                                contains { it.name == "online" } -> {
                                view.findViewById<ImageView>(R.id.store_icon).setImageResource(R.drawable.store_category_web)
                            }
                            else -> {
                                view.findViewById<ImageView>(R.id.store_icon).setImageResource(
                                    mainSource.mainCategory?.getIcon() ?: R.drawable.transparent
                                )
                            }
                        }
                    }

                    else -> view.findViewById<ImageView>(R.id.store_icon).setImageResource(
                        spot.mainCategory?.getIcon() ?: R.drawable.transparent
                    )
                }
            }
        }


        // The listener is set again on every bind and holds this bind's spot. It reads
        // holder.adapterPosition when clicked, so it uses the row's current position.
        view.findViewById<ConstraintLayout>(R.id.group_container).setOnClickListener {
            when {
                spot.sources.size > 1 -> {
                    expandedStates.put(
                        holder.adapterPosition,
                        ! expandedStates.get(holder.adapterPosition)
                    )
                    // Rebinding the row applies the toggled visibility and arrow rotation.
                    notifyItemChanged(holder.adapterPosition)
                }
                else -> {
                    // This branch runs when there is at most one source. With exactly one, last()
                    // is that source.
                    this.sourceClickListener?.invoke(spot.sources.last(), holder.adapterPosition)
                    Timber.d("Clicked: $position")
                }
            }

        }
    }

    /**
     * Holder for placeholder rows. It adds nothing to MainViewHolder.
     */
    class PlaceholderViewHolder(itemView: View) : MainViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        return when (viewType) {
            // Type 0 is a spot row. The nested adapter, layout manager, divider and round logo
            // clipping are set up once per holder here, not on each bind.
            0 -> {
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.list_item_store_group, parent, false)
                view.findViewById<RecyclerView>(R.id.location_list).apply {
                    adapter = StoreListAdapter()
                }

                view.findViewById<TextView>(R.id.store_subtitle).apply {
                    text = parent.context.getString(R.string.multiple_spots)
                }

                view.findViewById<RecyclerView>(R.id.location_list).apply {
                    layoutManager = LinearLayoutManager(parent.context)
                    addItemDecoration(
                        DividerItemDecoration(
                            parent.context,
                            DividerItemDecoration.VERTICAL
                        )
                    )
                }

                val storeLogo = view.findViewById<ImageView>(R.id.store_logo)
                storeLogo.clipToOutline = true
                // Together with clipToOutline, this clips the logo to LogoOutlineProvider's
                // circle.
                storeLogo.outlineProvider = LogoOutlineProvider()

                MainViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_placeholder, parent, false)
                PlaceholderViewHolder(view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Paging returns null for items not yet loaded. Type 1 selects the placeholder layout and
        // 0 the spot row, matching the branches in onCreateViewHolder.
        return when (getItem(position)) {
            null -> 1
            else -> 0
        }
    }
}
