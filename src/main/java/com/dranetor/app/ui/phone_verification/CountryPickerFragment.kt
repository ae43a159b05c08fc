package com.dranetor.app.ui.phone_verification

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.getStatusBarHeight
import kotlinx.android.synthetic.main.fragment_country_picker.*

class CountryPickerFragment : CoroutineAwareFragment() {

    override val layoutId: Int = R.layout.fragment_country_picker

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        launchSafe {
            // Missing arguments default to true. A bundle without the key gives false.
            val hasCode = arguments?.getBoolean("hasCode") ?: true

            val countryListAdapter = CountryListAdapter(hasCode).apply {
                // Add the status bar height to the title's top margin
                val params = tv_title.layoutParams as ViewGroup.MarginLayoutParams
                // The title sits below the status bar, so its height is added to the margin from
                // the layout.
                params.topMargin = params.topMargin + requireActivity().getStatusBarHeight()
                tv_title.layoutParams = params
                // Apply country list
                country_list.adapter = this
            }

            country_list.apply {
                setIndexBarColor(R.color.transparent)
                setIndexTextSize(11)
                setIndexBarTextColor(R.color.greenyBlue)
                setIndexBarTransparentValue(0.00F)
                setIndexBarStrokeVisibility(false)
                setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
            }
            countryListAdapter.setAllCountries(GlobalStorage.getCountries())
            country_list.layoutManager = LinearLayoutManager(context)

            search_bar.addTextChangedListener {
                countryListAdapter.setSearchQuery(it)
            }
            cancel.setOnClickListener {
                search_bar.setText("")
            }
            countryListAdapter.onCountryClick = { code, country ->
                // Goes up the parent hierarchy looking for the listener,
                // then falls back to the activity or the context
                var parent: Fragment? = parentFragment
                var reference: Any? = parent
                // Every ancestor is tested. Past the top of the chain, or with no parent fragment,
                // the activity and then the context are used instead.
                while (reference !is CountrySelectionListener) {
                    parent = parent?.parentFragment
                    reference = parent
                    if (parent != null) continue
                    reference = activity as? CountrySelectionListener ?: context as? CountrySelectionListener
                    break
                }
                (reference as? CountrySelectionListener)?.onCountrySelected(code, country)
            }
        }
    }
}
