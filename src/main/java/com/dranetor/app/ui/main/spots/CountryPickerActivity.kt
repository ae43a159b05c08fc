/*
 * Shows a searchable, indexed list of countries, headed by an "all countries" entry, and returns
 * the choice to the fragment that opened it. start passes the current selection in the "country"
 * extra with request code 2. onCreate sets up the list inside launchSafe, where the countries are
 * fetched from ElipayApi.globalData. Each change to the search text refilters the adapter and
 * updates the clear button and the no-results label. Tapping a country sends back result code 1
 * with the Country attached, and the all-countries entry sends back code 2 with an empty intent.
 */
package com.dranetor.app.ui.main.spots

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.globalData.Country
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.phone_verification.CountryListAdapter
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar
import kotlinx.android.synthetic.main.fragment_country_picker.*

class CountryPickerActivity : CoroutineAwareActivity() {

    companion object {
        /**
         * The calling fragment's onActivityResult must match request code 2, and a null
         * selectedCountry is read back as an empty string in onCreate.
         */
        fun start(fragment: Fragment, selectedCountry: String?) {
            Intent(fragment.context, CountryPickerActivity::class.java)
                    .putExtra("country", selectedCountry)
                    .also { fragment.startActivityForResult(it, 2) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_country_picker)
        extendUnderStatusBar()
        setLightStatusBar(false)
        launchSafe {
            val adapter = CountryListAdapter(false)

            // extendUnderStatusBar lets content draw beneath the status bar, so the title is
            // pushed down by that height; for example, a 16px margin under a 24px bar becomes
            // 40px.
            tv_title.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin += this@CountryPickerActivity.getStatusBarHeight()
            }
            // orEmpty ensures the adapter is always given a non-null code, even when the caller
            // passed null.
            val selectedCountry = intent.getStringExtra("country").orEmpty()
            country_list.run {
                setAdapter(adapter)
                setIndexBarColor(R.color.transparent)
                setIndexTextSize(11)
                setIndexBarTextColor(R.color.greenyBlue)
                setIndexBarTransparentValue(0f)
                setIndexBarStrokeVisibility(false)
                setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
            }
            adapter.selectedCode = selectedCountry
            // The sentinel entry is prepended after sorting, so it always stays at the top instead
            // of being placed by name.
            val allCountries = listOf(Country("", this.getString(R.string.all_countries)))

            val countries = ElipayApi.globalData.getCountries(true)

            // The final order is the all-countries entry first, followed by the fetched countries
            // in name order.
            adapter.setAllCountries(allCountries + countries.sortedBy { it.name })
            val layoutManager = LinearLayoutManager(this@CountryPickerActivity)
            country_list.setLayoutManager(layoutManager)
            // visibleCountries is read after setSearchQuery, so the no-results label matches the
            // new filter, and a null list counts as empty.
            search_bar.addTextChangedListener { newText ->
                adapter.setSearchQuery(newText)
                if (newText.isNotBlank()) {
                    clear_search.visibility = View.VISIBLE
                } else {
                    clear_search.visibility = View.GONE
                }
                val countriesVisible = adapter.visibleCountries
                if (countriesVisible == null ||
                        countriesVisible.isEmpty()) {
                    no_results.visibility = View.VISIBLE
                } else {
                    no_results.visibility = View.GONE
                }
            }
            // Setting empty text fires the listener above, which clears the filter and hides this
            // button.
            clear_search.setOnClickListener {
                search_bar.setText("")
            }

            cancel.setOnClickListener {
                onBackPressed()
            }

            // The caller tells the two outcomes apart only by result code; finish runs in both
            // branches.
            adapter.onCountryClick = { _, country ->
                // The "all countries" entry has no ISO code
                if (country.a2_iso_code.isNullOrBlank()) {
                    setResult(2, Intent())
                } else {
                    val intent = Intent()
                            .putExtra("country", country)
                    setResult(1, intent)
                }
                finish()
            }
        }

    }
}
