/*
 * Wraps an AutoCompleteTextView inside a TextInputLayout and fills it with place suggestions from
 * a GooglePlacesAdapter. PlaceTextWatcher debounces typing before it asks the adapter to update
 * its list, and picking a suggestion reports its main text and country through
 * onItemSelectedListener. The adapter, item-click handler and watcher are attached in
 * onAttachedToWindow. updateSearch changes the adapter's search type and country filter
 * independently of typing.
 */
package com.dranetor.app.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import com.dranetor.app.api.globalData.Country
import com.dranetor.app.api.google.GooglePrediction
import com.dranetor.app.ui.kyc.GooglePlacesAdapter
import com.dranetor.app.ui.kyc.PlaceSearchType
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class EditTextPlaces
    : TextInputLayout, CoroutineScope {
    private val job = Dispatchers.Main
    private val adapter: GooglePlacesAdapter

    var onItemSelectedListener: ((String) -> Unit)? = null

    private val textWatcher = PlaceTextWatcher()
    private inner class PlaceTextWatcher : TextWatcher {
        private var lastText: String = ""

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        // Trimmed text equal to the last seen value, such as an added trailing space, starts no
        // search. Otherwise a coroutine on the main dispatcher waits 300 ms and updates only if no
        // newer text arrived, so typing "Par" then "Pari" within 300 ms skips the "Par" search;
        // the adapter receives the untrimmed text.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s == null || editText !is AutoCompleteTextView) return

            val currentText = s.toString().trim()
            if (currentText == lastText) return
            lastText = currentText
            // Run suggestions search after a small delay
            // Small delay will allow to debounce fast input
            launch {
                delay(300)
                if (currentText == lastText) {
                    adapter.updateList(s)
                }
            }
        }
        override fun afterTextChanged(s: Editable?) {}
    }

    override val coroutineContext: CoroutineContext
        get() = job

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        adapter = GooglePlacesAdapter(context)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (editText as AutoCompleteTextView).setAdapter(adapter)
        (editText as AutoCompleteTextView).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val currentItem = adapter.items[position]
                if (currentItem !is GooglePrediction) return
                // A prediction with main_text "Paris" and country "France" is reported as "Paris,
                // France".
                onItemSelectedListener?.invoke(
                    "${currentItem.values.main_text}, ${currentItem.values.country}")
            }
        })
        editText!!.addTextChangedListener(textWatcher)
    }

    // A null countries argument keeps the adapter's previous country list, while a non-null one is
    // copied into a new ArrayList.
    fun updateSearch(searchType: PlaceSearchType, countries: List<Country>? = null) {
        adapter.searchType = searchType
        if (countries != null) {
            adapter.countries = ArrayList(countries)
        }
    }
}
