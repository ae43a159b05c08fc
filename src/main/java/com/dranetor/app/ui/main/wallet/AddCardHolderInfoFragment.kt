/*
 * Collects a card holder's email, street, city, country and zip code into the RawCardInformation
 * passed in the fragment arguments, writing each field back as it is edited. All setup runs inside
 * one launchSafe coroutine after the country list is loaded. The street, city and country fields
 * each query their own GooglePlacesAdapter only after the trimmed text has stayed unchanged for
 * 300 ms. Picking a suggestion fills the later fields and stores the country as its two-letter ISO
 * code. Each edit calls validate, which gates the submit button, and submit hands the data to the
 * nearest ValidationErrorSource.
 */
package com.dranetor.app.ui.main.wallet

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.globalData.Country
import com.dranetor.app.api.google.GooglePrediction
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.exchange.RawCardInformation
import com.dranetor.app.ui.exchange.ValidationErrorSource
import com.dranetor.app.ui.kyc.GooglePlacesAdapter
import com.dranetor.app.ui.kyc.PlaceSearchType
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.disable
import com.dranetor.app.util.enable
import kotlinx.android.synthetic.main.fragment_add_card_holder_info.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AddCardHolderInfoFragment: CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_add_card_holder_info

    /**
     * Assigned from the "cardInfo" argument inside onViewCreated's coroutine; the listeners and
     * validate all read it, so they are wired only after that assignment.
     */
    lateinit var cardInformation: RawCardInformation

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        launchSafe {
            val countries = GlobalStorage.getCountries()

            cardInformation = requireArguments().getParcelable("cardInfo")
                ?: throw NullPointerException("card info missing")

            email_input.setText(this@AddCardHolderInfoFragment.cardInformation.email)
            email_input.addTextChangedListener {
                this@AddCardHolderInfoFragment.cardInformation.email = it
                validate()
            }


            street_input.setAdapter(GooglePlacesAdapter(requireContext()).also {
                it.searchType = PlaceSearchType.ADDRESS
            })
            street_input.setText(this@AddCardHolderInfoFragment.cardInformation.address)
            // Holds the latest trimmed street text and is shared by the listener, which uses it to
            // skip repeats such as an added trailing space, and by the delayed coroutine, which
            // uses it to drop stale queries.
            var lastStreetQuery = ""
            street_input.addTextChangedListener {
                this@AddCardHolderInfoFragment.cardInformation.address = it
                validate()

                val t = it.trim()
                if (t == lastStreetQuery) {
                    return@addTextChangedListener
                } else {
                    lastStreetQuery = t
                }

                // Debounce example: typing "Ma" then "Mai" within 300 ms means the "Ma" coroutine
                // wakes, sees lastStreetQuery is "Mai" and returns, so only "Mai" reaches the
                // adapter.
                launch {
                    delay(300L)
                    if (t != lastStreetQuery) {
                        return@launch
                    }

                    (street_input.adapter as GooglePlacesAdapter).updateList(t)
                }
            }
            street_input.setOnItemClickListener { _, _, position, _ ->
                val results = (street_input.adapter as GooglePlacesAdapter).items[position] as GooglePrediction
                // Only a description with exactly three comma parts is used, e.g. "Main St,
                // Springfield, France" gives the city "Springfield" and the country "France" once
                // trimmed; other shapes, or an unknown country name, leave the city and country
                // untouched.
                val resultList = results.description.split(',')
                if (resultList.size == 3 && countries.find { it.name == resultList[2].trim() } != null) {
                    this@AddCardHolderInfoFragment.cardInformation.country = countries.first { it.name == resultList[2].trim() }.a2_iso_code
                    this@AddCardHolderInfoFragment.cardInformation.city = resultList[1].trim()
                    // Setting the text here also fires the city and country text listeners, which
                    // store the values again and start their own suggestion queries.
                    city_input.setText(resultList[1].trim())
                    country_input.setText(resultList[2].trim())
                    // Firing IME_ACTION_NEXT moves focus past the field just filled.
                    city_input.onEditorAction(EditorInfo.IME_ACTION_NEXT)
                }
            }


            // city
            city_input.setText(this@AddCardHolderInfoFragment.cardInformation.city)
            city_input.setAdapter(GooglePlacesAdapter(requireContext()).also {
                it.searchType = PlaceSearchType.CITIES
            })
            city_input.setOnItemClickListener { _, _, position, _ ->
                val results = (city_input.adapter as GooglePlacesAdapter).items[position] as GooglePrediction
                // Joins the main text and the country with a comma before splitting, so "Paris"
                // and "France" become ["Paris", "France"] and the last element is taken as the
                // country name.
                val resultList = (results.values.main_text + "," + results.values.country).split(',')
                if (resultList.size == 1 && countries.find { it.name == resultList[0] } != null) {
                    this@AddCardHolderInfoFragment.cardInformation.country = countries.first { it.name == resultList[0] }.a2_iso_code
                    country_input.setText(resultList[0])
                    city_input.onEditorAction(EditorInfo.IME_ACTION_NEXT)
                }
                // The country part must match a known country name exactly before its ISO code is
                // stored and shown.
                if (resultList.size == 2 && countries.find { it.name == resultList[1] } != null) {
                    this@AddCardHolderInfoFragment.cardInformation.country = countries.first { it.name == resultList[1] }.a2_iso_code
                    country_input.setText(resultList[1])
                    city_input.onEditorAction(EditorInfo.IME_ACTION_NEXT)
                }
                if (resultList.size == 3 && countries.find { it.name == resultList[2] } != null) {
                    this@AddCardHolderInfoFragment.cardInformation.country = countries.first { it.name == resultList[2] }.a2_iso_code
                    country_input.setText(resultList[2])
                    city_input.onEditorAction(EditorInfo.IME_ACTION_NEXT)
                }
            }
            // Same debounce state as lastStreetQuery, but for the city field.
            var lastCityQuery = ""
            city_input.addTextChangedListener {
                this@AddCardHolderInfoFragment.cardInformation.city = it
                validate()

                val t = it.trim()
                if (t == lastCityQuery) {
                    return@addTextChangedListener
                } else {
                    lastCityQuery = t
                }

                launch {
                    delay(300L)
                    if (t != lastCityQuery) {
                        return@launch
                    }

                    (city_input.adapter as GooglePlacesAdapter).updateList(t)
                }
            }


            // country
            country_input.setText(countries.find { it.a2_iso_code == this@AddCardHolderInfoFragment.cardInformation.country }?.name ?: "")
            country_input.setAdapter(GooglePlacesAdapter(requireContext()).also {
                it.searchType = PlaceSearchType.COUNTRY
            })
            country_input.setOnItemClickListener { _, _, position, _ ->
                val results = (country_input.adapter as GooglePlacesAdapter).items[position]
                // The country adapter's items are Country objects, unlike the GooglePrediction
                // items of the street and city adapters.
                this@AddCardHolderInfoFragment.cardInformation.country = (results as Country).a2_iso_code
            }
            var lastCountryQuery = ""
            country_input.addTextChangedListener {
                // Stores a code only when the typed text exactly equals a country name; otherwise
                // the previously stored code stays.
                countries.find { cc -> cc.name == it }?.let { cc ->
                    this@AddCardHolderInfoFragment.cardInformation.country = cc.a2_iso_code
                }
                validate()

                val t = it.trim()
                if (t == lastCountryQuery) {
                    return@addTextChangedListener
                } else {
                    lastCountryQuery = t
                }

                // Same 300 ms debounce as the street and city fields, keyed on lastCountryQuery.
                launch {
                    delay(300L)
                    if (t != lastCountryQuery) {
                        return@launch
                    }

                    (country_input.adapter as GooglePlacesAdapter).updateList(t)
                }
            }


            // zip
            zip_input.setText(this@AddCardHolderInfoFragment.cardInformation.zipcode)
            // Unlike the other fields, the zip code has no suggestions and only updates the model
            // and re-validates.
            zip_input.addTextChangedListener {
                this@AddCardHolderInfoFragment.cardInformation.zipcode = it
                validate()
            }


            submit_button.setOnClickListener {
                // Walk up the parent fragments; fall back to the activity, then the context
                var listener: ValidationErrorSource? = null
                var fragment = parentFragment
                // The walk starts at the direct parent; if that is null, the first check fails,
                // fragment stays null, and the code falls back to the activity and then the
                // context.
                while (true) {
                    if (fragment is ValidationErrorSource) {
                        listener = fragment
                        break
                    }
                    fragment = fragment?.parentFragment
                    if (fragment == null) {
                        listener = activity as? ValidationErrorSource ?: context as? ValidationErrorSource
                        break
                    }
                }
                // If nothing in the chain implements ValidationErrorSource, listener stays null
                // and the click does nothing.
                listener?.setListener(this@AddCardHolderInfoFragment.cardInformation)
            }

            // Sets the initial button state for prefilled data before any edit happens.
            validate()
        }
    }

    /**
     * Starts a new coroutine on every call and re-reads the country list, so each keystroke
     * triggers a lookup of GlobalStorage.
     */
    fun validate() = launchSafe {
        val countries = GlobalStorage.getCountries()

        // Requires every field to be non-blank and the stored country code to belong to a loaded
        // country.
        val isValid = (
            this@AddCardHolderInfoFragment.cardInformation.email.isNotBlank()
            && this@AddCardHolderInfoFragment.cardInformation.address.isNotBlank()
            && this@AddCardHolderInfoFragment.cardInformation.city.isNotBlank()
            && this@AddCardHolderInfoFragment.cardInformation.zipcode.isNotBlank()
            && this@AddCardHolderInfoFragment.cardInformation.country.isNotBlank()
            && countries.any { it.a2_iso_code == this@AddCardHolderInfoFragment.cardInformation.country }
        )
        var isFilled = true
        // The error shows only when the box has text but the stored code is unknown; with an empty
        // box no error is shown, yet isValid is already false because the blank country fails.
        if (!countries.any { it.a2_iso_code == this@AddCardHolderInfoFragment.cardInformation.country } && country_input.text.isNotBlank()) {
            country_input.error = "Invalid country"
            isFilled = false
        } else {
            country_input.error = null
        }
        // Both flags must hold to enable submit; either one failing disables it again, so the
        // button follows the latest edit.
        if (isValid && isFilled) {
            submit_button.enable()
        } else {
            submit_button.disable()
        }
    }
}
