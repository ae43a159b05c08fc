/*
 * Backs a dropdown of place suggestions, keeping a source list (countries) and a shown list
 * (items) that hold either Country or GooglePrediction entries. updateList starts a main-thread
 * coroutine. For COUNTRY it fetches countries once through loadCountries; otherwise it calls
 * GoogleApi.search and shows every prediction at once. The Filter narrows countries into items by
 * substring and records the query, which getView then marks bold and black in each row. Both fetch
 * paths share the loading flag, so overlapping calls are dropped. searchType must match what
 * countries holds, because entries are cast without checks.
 */
package com.dranetor.app.ui.kyc

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import android.widget.Toast
import com.dranetor.app.ElipayApplication
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.GoogleApi
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.api.globalData.Country
import com.dranetor.app.api.google.GooglePrediction
import com.dranetor.app.api.google.GooglePredictions
import com.dranetor.app.util.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.HttpException

class GooglePlacesAdapter(context: Context) : BaseAdapter(), Filterable {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private var filter: Filter? = null

    /**
     * Chooses which cast the filter applies and which text getItem returns, so it has to agree
     * with the type of the entries in countries.
     */
    var searchType = PlaceSearchType.REGIONS

    var countries: ArrayList<Any> = ArrayList() // source list: loaded countries or place predictions
    /**
     * Last filter constraint, or empty when the constraint was null; getView highlights its first
     * match in each row.
     */
    var query: String = ""
    /**
     * True while a fetch runs; updateList and loadCountries both return early when it is set, so a
     * request made during a fetch is skipped, not queued.
     */
    private var loading: Boolean = false

    var items: ArrayList<Any> = ArrayList() // entries currently shown in the dropdown

    /**
     * Gives the text placed in the field for a chosen row; for REGIONS, a prediction with
     * main_text Bavaria and country Germany yields "Bavaria, Germany". An entry of neither type
     * yields its position in brackets, such as "(3)".
     */
    override fun getItem(position: Int): String {
        val prediction = items[position] as? GooglePrediction
        val country = items[position] as? Country
        return when {
            prediction != null -> {
                when (searchType) {
                    PlaceSearchType.CITIES -> prediction.values.main_text // "City"
                    PlaceSearchType.COUNTRY -> prediction.values.country.toString() // "Country"
                    PlaceSearchType.REGIONS -> prediction.values.main_text + ", " + prediction.values.country // "Region"
                    PlaceSearchType.ADDRESS -> prediction.values.main_text //"Address"
                }
            }
            (country != null) -> {
                country.name
            }
            else -> {
                return "($position)"
            }
        }
    }

    /**
     * Fetches only when no other fetch is running; the finally block clears the flag even when
     * getCountries throws, so later calls are not blocked.
     */
    private suspend fun loadCountries() {
        if (loading) return
        loading = true
        try {
            val list = GlobalStorage.getCountries()
            // Replaced only after getCountries returns, so a failed fetch keeps the previous list.
            countries = ArrayList<Any>(list)
        } finally {
            loading = false
        }
    }

    /**
     * Ids are plain positions, so they change whenever items is replaced.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.count()
    }

    override fun getFilter(): Filter {
        // The filter is built on the first call and the same instance is returned afterwards.
        if (filter == null) {
            filter = object : Filter() {
                // Runs off the main thread under the Filter contract; a null constraint becomes an
                // empty string, which every name contains, so all entries pass.
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    query = if (constraint != null) constraint.toString() else ""
                    if (searchType == PlaceSearchType.COUNTRY) {
                        val values = FilterResults()
                        val possibles = ArrayList<Any>()
                        for (item in countries) {
                            // Country matching ignores case, so "fra" matches France.
                            if ((item as Country).name.contains(
                                    constraint ?: "",
                                    ignoreCase = true
                                )
                            ) {
                                possibles.add(item)
                            }
                        }
                        values.values = possibles
                        values.count = possibles.size
                        return values
                    } else {
                        val values = FilterResults()
                        val possibles = ArrayList<Any>()
                        for (item in countries) {
                            // Prediction matching is case-sensitive, unlike the country branch:
                            // "ber" misses a description that begins with "Berlin".
                            if ((item as GooglePrediction).description.contains(
                                    constraint ?: "",
                                    ignoreCase = false
                                )
                            ) {
                                possibles.add(item)
                            }
                        }
                        values.values = possibles
                        values.count = possibles.size
                        return values
                    }
                }

                // Runs on the main thread; the result list is copied into a new ArrayList before
                // it becomes items.
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    if (results?.values == null) {
                        // After the search branch of updateList, items and countries are the same
                        // list, so clearing here also empties the source.
                        items.clear()
                    } else {
                        items = ArrayList<Any>(results.values as List<Any>)
                    }
                    // The refresh runs inline so the count and the shown rows stay in step.
                    notifyDataSetChanged()
                }
            }
        }
        return filter!!
    }

    /**
     * Reuses convertView when it is a TextView; padding is set on every call because a recycled
     * view still carries the padding of the row it showed before.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val textView = convertView as? TextView
            ?: inflater.inflate(R.layout.list_item_dropdown, parent, false) as TextView
        // The first row gets extra space above and the last row extra space below; with a single
        // row only the first-row padding applies.
        if (position == 0) {
            textView.setPadding(
                textView.paddingLeft,
                20f.dp,
                textView.paddingRight,
                10f.dp
            )
        } else if (position == items.size - 1) {
            textView.setPadding(
                textView.paddingLeft,
                10f.dp,
                textView.paddingRight,
                20f.dp
            )
        } else {

            textView.setPadding(
                textView.paddingLeft,
                10f.dp,
                textView.paddingRight,
                10f.dp
            )
        }
        // Positions outside items leave the view's text unchanged.
        if (position < items.size) {
            val prediction = items[position] as? GooglePrediction
            val country = items[position] as? Country
            if (prediction != null) {
                val spans: Spannable = SpannableString(prediction.description.toString())
                // Case-insensitive search for the first occurrence only; for query "ber" and
                // description "Berlin, Germany", start is 0 and characters 0 to 3 are styled.
                val start: Int = prediction.description.indexOf(query, 0, true)
                if (start > -1) {
                    spans.setSpan(
                        ForegroundColorSpan(Color.BLACK),
                        start,
                        start + query.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spans.setSpan(
                        StyleSpan(Typeface.BOLD),
                        start,
                        start + query.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                textView.text = spans
            } else if (country != null) {
                val spans: Spannable = SpannableString(country.name)
                // Same highlighting as for predictions, applied to the country name.
                val start: Int = country.name.indexOf(query, 0, true)
                if (start > -1) {
                    spans.setSpan(
                        ForegroundColorSpan(Color.BLACK),
                        start,
                        start + query.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spans.setSpan(
                        StyleSpan(Typeface.BOLD),
                        start,
                        start + query.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                textView.text = spans
            }
        }
        return textView
    }

    /**
     * Each call starts its own coroutine on the main dispatcher and returns its Job, which the
     * caller may cancel.
     */
    fun updateList(search: CharSequence): Job {
        return CoroutineScope(Dispatchers.Main).launch {
            try {
                if (loading) return@launch
                if (searchType == PlaceSearchType.COUNTRY) {
                    // Countries are fetched only once, and this branch does not refresh items, so
                    // loaded countries appear only after the filter runs.
                    if (countries.size == 0) {
                        loadCountries()
                    }
                } else {
                    loading = true
                    try {
                        val predictions = GoogleApi.search(search, searchType)
                        // Predictions bypass the filter: items becomes the same list as countries
                        // and is shown in full right away.
                        countries = ArrayList<Any>(predictions.predictions)
                        items = countries
                        notifyDataSetChanged()
                    } finally {
                        loading = false
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine ends instead of reporting it in a
                // toast.
                if (e is CancellationException) throw e
                // HTTP errors show the message from the parsed error body; any other failure shows
                // the exception message.
                if (e is HttpException) {
                    val r = e.errorResponse()
                    Toast.makeText(ElipayApplication.instance, r?.message.toString(), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(ElipayApplication.instance, e.message.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
