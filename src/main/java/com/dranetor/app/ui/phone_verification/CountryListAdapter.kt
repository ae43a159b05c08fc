/*
 * Shows countries in a RecyclerView and indexes them by the first letter of their names for fast
 * scrolling. `allCountries` holds the full list, and `visibleCountries` is what is bound and
 * counted. Both setters rebuild `visibleCountries` from `allCountries` using the current query,
 * then redraw the whole list. A tap passes the country's `country_code` and the `Country` to
 * `onCountryClick`.
 */
package com.dranetor.app.ui.phone_verification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dranetor.app.R
import com.dranetor.app.api.globalData.Country
import com.dranetor.app.ui.main.MainViewHolder
import com.dranetor.app.util.toFlagEmoji

class CountryListAdapter(private val showAreaCode: Boolean) :
    RecyclerView.Adapter<MainViewHolder>(), SectionIndexer {
    /**
     * Gets `country_code` first, then the `Country`; while null, taps do nothing.
     */
    var onCountryClick: ((String, Country) -> Unit)? = null
    var visibleCountries: List<Country> = listOf()
        private set
    private var allCountries: List<Country> = listOf()
    /**
     * Compared against `a2_iso_code`; while empty, binding leaves the tick's visibility untouched.
     */
    var selectedCode: String = ""
    private var searchQuery: String = ""

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val view = holder.itemView
        // Only the two setters replace this list, so it is always drawn from `allCountries`.
        val country = visibleCountries[position]
        if (selectedCode.isNotEmpty())
            view.findViewById<ImageView>(R.id.ticker_icon).visibility =
                if (selectedCode == country.a2_iso_code) View.VISIBLE else View.GONE
        if (showAreaCode)
            view.findViewById<TextView>(R.id.areaCode).text = "(${country.country_code})"
        view.findViewById<TextView>(R.id.country).text =
            "${country.a2_iso_code.toFlagEmoji()} ${country.name}"

        // Set on every bind so that a recycled row reports the country it currently shows.
        view.setOnClickListener {
            onCountryClick?.invoke(country.country_code, country)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_item_country, parent, false)

        return MainViewHolder(view)
    }

    override fun getItemCount() = visibleCountries.size

    /**
     * Sections are `[A, B, C]` and no visible name starts with "B"; section 1 finds nothing and
     * falls back to section 0, returning the first "A" row. Section 0 with no match returns 0,
     * which ends the recursion.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        var firstPosition = -1
        for ((i, country) in visibleCountries.withIndex()) {
            if (country.name.first().toString() == sections[sectionIndex]) {
                firstPosition = i
                break
            }
        }
        if (firstPosition == -1 && sectionIndex == 0)
            firstPosition = 0
        // No visible country starts with this section's letter: fall back to the previous section
        if (firstPosition == -1)
            return getPositionForSection(sectionIndex - 1)

        return firstPosition
    }

    override fun getSectionForPosition(position: Int): Int {
        // The letter is always found, because visible countries come from `allCountries`, the same
        // list the sections are built from.
        return sections.indexOf(visibleCountries[position].name.first().toString())
    }

    override fun getSections(): Array<String> {
        // Built from `allCountries` rather than the visible list, so section indexes stay the same
        // while searching; letters keep first-seen order and are not sorted.
        val sections = arrayListOf<String>()
        for (country in allCountries) {
            val section = country.name.first().toString()
            if (sections.none { it == section })
                sections.add(section)
        }
        return sections.toTypedArray()
    }

    fun setAllCountries(allCountries: List<Country>) {
        this.allCountries = allCountries
        visibleCountries = if (searchQuery.isNotBlank())
            // Unlike `setSearchQuery`, this keeps the list order without putting prefix matches
            // first.
            this.allCountries.filter { it.name.contains(searchQuery, true) }
        else
            this.allCountries
        notifyDataSetChanged()
    }

    fun setSearchQuery(searchQuery: String) {
        this.searchQuery = searchQuery
        if (searchQuery.isNotBlank()) {
            // Countries starting with the query come first, then those that only contain it
            val startsWithQuery = allCountries.filter { it.name.startsWith(searchQuery, true) }
            // Query "an": "Andorra" starts with it and is listed first, then "Japan", which only
            // contains it; names already in the prefix group are skipped.
            visibleCountries = startsWithQuery + allCountries.filter {
                it.name.contains(searchQuery, true) && startsWithQuery.none { startsWithCountry -> it.name == startsWithCountry.name }
            }
        } else
            visibleCountries = allCountries
        notifyDataSetChanged()
    }
}
