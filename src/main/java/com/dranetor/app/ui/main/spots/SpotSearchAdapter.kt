/*
 * Shows search result strings in a RecyclerView, styling each row by its marker prefix and
 * reporting taps with the prefix stripped. Assigning results refreshes the whole list. The query
 * is read only when a row is bound, so changing it alone leaves visible rows unchanged until they
 * rebind.
 */
package com.dranetor.app.ui.main.spots

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.ui.main.MainViewHolder
import kotlinx.android.synthetic.main.spot_search_item.view.*
import java.util.regex.Pattern

class SpotSearchAdapter : RecyclerView.Adapter<MainViewHolder>() {
    var onResultClick: ((address: String) -> Unit)? = null
    var results: List<String> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var query: String = ""

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) = holder.itemView.run {
        val item = results[position]
        // Items with a city__ or address__ marker are shown from text with the localized prefix
        // greyed. All other items are shown from plainText with the query bolded.
        val isCity = item.contains("city__") || item.contains("address__")
        var text = ""
        var plainText = item
        if (isCity) {
            // For example, city__Paris becomes the all_spots_in string, a space and then Paris,
            // while the address__ marker is simply removed.
            text = item.replace("city__", "${context.getString(R.string.all_spots_in)} ").replace("address__", "")
            plainText = ""
        }
        val spannableBold = SpannableStringBuilder(text)

        // The localized prefix is compiled as a regular expression and greyed wherever it occurs
        // in text, ignoring case.
        val matcher = Pattern.compile(context.getString(R.string.all_spots_in), Pattern.CASE_INSENSITIVE)
            .matcher(text)
        while (matcher.find()) {
            spannableBold.setSpan(
                ForegroundColorSpan(Color.parseColor("#b4b4b4")),
                matcher.start(),
                matcher.end(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        val boldSpan = SpannableStringBuilder(plainText)
        // The query is matched literally, not as a regular expression
        val queryMatcher = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(plainText)
        while (queryMatcher.find()) {
            boldSpan.setSpan(StyleSpan(Typeface.BOLD), queryMatcher.start(), queryMatcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }

        search_result.text = if (isCity) spannableBold else boldSpan

        setOnClickListener {
            // Drops everything up to the marker, so city__Paris gives Paris. An item with neither
            // marker is passed on unchanged, because substringAfter returns the whole string when
            // the delimiter is absent.
            val addressQuery = item.substringAfter("address__").substringAfter("city__")
            onResultClick?.invoke(addressQuery)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MainViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.spot_search_item, parent, false))

    override fun getItemCount() = results.size
}
