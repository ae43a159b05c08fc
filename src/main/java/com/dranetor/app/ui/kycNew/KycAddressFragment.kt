/*
 * Builds the address step of the flow: a permanent address that must be filled in, and an optional
 * temporary address in a panel the user opens and closes. All wiring happens inside one launchSafe
 * coroutine after GlobalStorage.getCountries() returns, and every listener captures that countries
 * list and the local tempExpanded flag. The place fields fill country and city from a chosen
 * suggestion split on ", ". Every field validator reports to updateState, which tints and enables
 * the next button. The button writes the addresses into the profile of the host context cast to
 * KycActions, then navigates or uploads.
 */
package com.dranetor.app.ui.kycNew

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView

import com.dranetor.app.R
import com.dranetor.app.R.id.add_temp_address
import com.dranetor.app.R.id.icon
import com.dranetor.app.R.id.next_button
import com.dranetor.app.R.id.perm_city
import com.dranetor.app.R.id.perm_city_layout
import com.dranetor.app.R.id.perm_country
import com.dranetor.app.R.id.perm_country_layout
import com.dranetor.app.R.id.perm_street
import com.dranetor.app.R.id.perm_street_layout
import com.dranetor.app.R.id.scroll_view
import com.dranetor.app.R.id.temp_city
import com.dranetor.app.R.id.temp_city_layout
import com.dranetor.app.R.id.temp_container
import com.dranetor.app.R.id.temp_country
import com.dranetor.app.R.id.temp_country_layout
import com.dranetor.app.R.id.temp_street
import com.dranetor.app.R.id.temp_street_layout
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.profile.ProfileAddress
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.EditTextPlaces
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.kyc.CountryValidator
import com.dranetor.app.ui.kyc.PlaceSearchType
import com.dranetor.app.ui.kyc.RequiredFieldValidator
import com.dranetor.app.ui.kyc.Validator
import com.dranetor.app.util.enableFocusScrollingWithOffset
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.actionDoneListener
import timber.log.Timber

class KycAddressFragment:CoroutineAwareFragment(){

    override val layoutId: Int = R.layout.fragment_kyc_address

    /**
     * Three validators each for the permanent and temporary street, city and country fields. They
     * are assigned late in the launchSafe block, and updateState reads both arrays, so updateState
     * must not run before both assignments.
     */
    private lateinit var permValidators: Array<Validator>
    private lateinit var tempValidators: Array<Validator>

    /**
     * No listener or validator exists until the suspending country load finishes, so until then
     * the fields behave as plain text boxes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        launchSafe {
            val countries = GlobalStorage.getCountries()
            // The host context must implement KycActions; otherwise this cast throws
            // ClassCastException.
            val kycActions = context as KycActions
            // Local flag shared by the add_temp_address toggle, which flips it, and the next
            // button, which saves a temporary address only while it is true.
            var tempExpanded = false


            // Each permanent field is paired with the field after it in form order, and the
            // permanent country is paired with the first temporary field.
            requireView().findViewById<AutoCompleteTextView>(perm_street).enableFocusScrollingWithOffset(requireView().findViewById<AutoCompleteTextView>(perm_city)
            )
            requireView().findViewById<AutoCompleteTextView>(perm_city).enableFocusScrollingWithOffset(requireView().findViewById<AutoCompleteTextView>(perm_country)
            )
            requireView().findViewById<AutoCompleteTextView>(perm_country).enableFocusScrollingWithOffset(requireView().findViewById<AutoCompleteTextView>(temp_street)
            )

            requireView().findViewById<EditTextPlaces>(perm_country_layout).updateSearch(PlaceSearchType.COUNTRY)
            requireView().findViewById<EditTextPlaces>(perm_city_layout).updateSearch(PlaceSearchType.CITIES)
            requireView().findViewById<EditTextPlaces>(perm_street_layout).updateSearch(PlaceSearchType.ADDRESS)
            // A street suggestion is used only when it splits into exactly three parts and the
            // third equals a known country name. For example, "Main St 5, Lyon, France" sets the
            // country to France and the city to Lyon, then sends IME_ACTION_NEXT from the street
            // field. Any other part count or country name leaves the fields unchanged.
            requireView().findViewById<EditTextPlaces>(perm_street_layout).onItemSelectedListener = {

                // the picked suggestion is split into its parts, the country last
                val location = it.split(", ")
                if (location.size == 3 ) {
                    if (countries.any {country-> country.name == location[2]}) {
                        requireView().findViewById<AutoCompleteTextView>(perm_country)
                            .setText(location[2])
                        requireView().findViewById<AutoCompleteTextView>(perm_city)
                            .setText(location[1])
                        requireView().findViewById<AutoCompleteTextView>(perm_street)
                            .onEditorAction(EditorInfo.IME_ACTION_NEXT)
                    }
                }

            }
            // The last part of a city suggestion is taken as the country whether there are 1, 2 or
            // 3 parts. For example, "Lyon, France" has two parts, so location[1] = "France" fills
            // the country. The city field's own text is not set here, and four or more parts do
            // nothing.
            requireView().findViewById<EditTextPlaces>(perm_city_layout).onItemSelectedListener = {

                val location = it.split(", ")

                if (location.size == 1 ) {
                    if (countries.any {countries-> countries.name == location[0]}) {
                        requireView().findViewById<AutoCompleteTextView>(perm_country).setText(
                            location[0]
                        )

                        requireView().findViewById<AutoCompleteTextView>(perm_city)
                            .onEditorAction(EditorInfo.IME_ACTION_NEXT)
                    }

                }


                if (location.size == 2 ) {
                    if (countries.any {countries-> countries.name == location[1]}) {
                        requireView().findViewById<AutoCompleteTextView>(perm_country).setText(
                            location[1]
                        )
                        requireView().findViewById<AutoCompleteTextView>(perm_city)
                            .onEditorAction(EditorInfo.IME_ACTION_NEXT)
                    }
                }

                if (location.size == 3 ) {
                    if (countries.any {country-> country.name == location[2]}) {
                        requireView().findViewById<AutoCompleteTextView>(perm_country)
                            .setText(location[2])
                        requireView().findViewById<AutoCompleteTextView>(perm_city)
                            .onEditorAction(EditorInfo.IME_ACTION_NEXT)
                    }

                }

            }
            // The temporary street is paired with the temporary city, and the city with the
            // temporary country; the country field gets no pairing.
            requireView().findViewById<AutoCompleteTextView>(temp_street).enableFocusScrollingWithOffset(requireView().findViewById<AutoCompleteTextView>(temp_city))
            requireView().findViewById<AutoCompleteTextView>(temp_city).enableFocusScrollingWithOffset(requireView().findViewById<AutoCompleteTextView>(temp_country))
            // Applies the same three-part rule as the permanent street listener, but writes into
            // the temporary country and city fields.
            requireView().findViewById<EditTextPlaces>(temp_street_layout).onItemSelectedListener = {

                val location = it.split(", ")
                if (location.size == 3 ) {
                    if (countries.any {country-> country.name == location[2]}) {
                        requireView().findViewById<AutoCompleteTextView>(temp_country)
                            .setText(location[2])
                        requireView().findViewById<AutoCompleteTextView>(temp_city)
                            .setText(location[1])
                        requireView().findViewById<AutoCompleteTextView>(temp_street)
                            .onEditorAction(EditorInfo.IME_ACTION_NEXT)
                    }
                }

            }

            // Applies the same last-part-is-country rule as the permanent city listener, for the
            // temporary fields.
            requireView().findViewById<EditTextPlaces>(temp_city_layout).onItemSelectedListener = {

                val location = it.split(", ")

                if (location.size == 1 ) {
                    if (countries.any {countries-> countries.name == location[0]}) {
                        requireView().findViewById<AutoCompleteTextView>(temp_country).setText(
                            location[0]
                        )

                        requireView().findViewById<AutoCompleteTextView>(temp_city)
                            .onEditorAction(EditorInfo.IME_ACTION_NEXT)
                    }

                }


                if (location.size == 2 ) {
                    if (countries.any {countries-> countries.name == location[1]}) {
                        requireView().findViewById<AutoCompleteTextView>(temp_country).setText(
                            location[1]
                        )
                        requireView().findViewById<AutoCompleteTextView>(temp_city)
                            .onEditorAction(EditorInfo.IME_ACTION_NEXT)
                    }
                }

                if (location.size == 3 ) {
                    if (countries.any {country-> country.name == location[2]}) {
                        requireView().findViewById<AutoCompleteTextView>(temp_country)
                            .setText(location[2])
                        requireView().findViewById<AutoCompleteTextView>(temp_city)
                            .onEditorAction(EditorInfo.IME_ACTION_NEXT)
                    }

                }

            }
            requireView().findViewById<EditTextPlaces>(temp_country_layout).updateSearch(PlaceSearchType.COUNTRY)
            requireView().findViewById<EditTextPlaces>(temp_city_layout).updateSearch(PlaceSearchType.CITIES)
            requireView().findViewById<EditTextPlaces>(temp_street_layout).updateSearch(PlaceSearchType.ADDRESS)
            // Every value is read from the fields at click time, not from the validators.
            requireView().findViewById<Button>(next_button).setOnClickListener {

                // Exact, case-sensitive name match against the loaded list; the matched entry
                // supplies the a2_iso_code stored in the profile.
                val chosenCountry = countries.find { it.name == requireView().findViewById<AutoCompleteTextView>(perm_country).text.toString() }
                Timber.d("Country code ${chosenCountry?.a2_iso_code}")
                // When the profile is null nothing is stored, but the navigation or upload below
                // still happens.
                kycActions.userProfile.profile?.apply {
                    permanent_address = ProfileAddress(
                        city = requireView().findViewById<AutoCompleteTextView>(perm_city).text.toString(),
                        country = chosenCountry!!.a2_iso_code,
                        address1 = requireView().findViewById<AutoCompleteTextView>(perm_street).text.toString()
                    )
                }
                Timber.d(kycActions.userProfile.profile?.permanent_address.toString())


                // A temporary address is written only when the panel is open and all three
                // temporary fields are non-empty. Otherwise any temporary_address already on the
                // profile is left unchanged.
                if (tempExpanded) {
                    if (requireView().findViewById<AutoCompleteTextView>(temp_city).text.isNotEmpty() &&
                            requireView().findViewById<AutoCompleteTextView>(temp_street).text.isNotEmpty() &&
                            requireView().findViewById<AutoCompleteTextView>(temp_country).text.isNotEmpty()) {
                            Timber.d("adding temp address")

                        // Matched by exact name in the same way as the permanent country.
                        val chosenTempCountry = countries.find { it.name == requireView().findViewById<AutoCompleteTextView>(temp_country).text.toString() }
                        kycActions.userProfile.profile?.apply {
                            temporary_address = ProfileAddress(
                                city = requireView().findViewById<AutoCompleteTextView>(temp_city).text.toString(),
                                country = chosenTempCountry!!.a2_iso_code,
                                address1 = requireView().findViewById<AutoCompleteTextView>(temp_street).text.toString()
                            )
                        }

                    }
                }



                // document type 1 is checked against the passport fields, 0 against the id fields
                if ((kycActions.profileDocument.type == 1 && kycActions.country.configuration.required_fields.passport.contains("identity_number")) ||
                    (kycActions.profileDocument.type == 0 && kycActions.country.configuration.required_fields.id.contains("identity_number"))) {

                    // Goes to step 8 when the current document type requires identity_number,
                    // otherwise uploads the data.
                    kycActions.navigateToStep(8)
                }
                else  kycActions.uploadData()


            }

            // setOnClickListener makes a view clickable, so this line must come after it to keep
            // the button disabled until updateState first runs.
            requireView().findViewById<Button>(next_button).isClickable=false

            // Every validator calls this with its own new validity, which is ignored; all six
            // validators are then checked again. For example, if only the temporary street is
            // valid, tempAnyValid is true and tempAllValid is false, so the button turns grey. If
            // none or all of the temporary fields are valid, the permanent fields alone decide.
            val updateState = { _: Boolean ->
                val permAllValid = permValidators.all { it.isValid() }
                val tempAnyValid = tempValidators.any { it.isValid() }
                val tempAllValid = tempValidators.all { it.isValid() }
                val button = requireView().findViewById<Button>(next_button)
                button?.let {
                    // Branches are tried in order: invalid permanent fields win over the
                    // half-filled temporary check.
                    when {
                        !permAllValid -> {
                            // Grey tint and not clickable: at least one permanent field is
                            // invalid.
                            ViewCompat.setBackgroundTintList(it, ColorStateList.valueOf(requireContext().getColorCompat(R.color.greyish)))
                            it.isClickable = false
                        }

                        // A partly valid temporary address blocks the button, while an untouched
                        // one does not.
                        tempAnyValid && !tempAllValid -> {
                            ViewCompat.setBackgroundTintList(it, ColorStateList.valueOf(requireContext().getColorCompat(R.color.greyish)))
                            it.isClickable = false
                        }
                        else -> {
                            // Green and clickable: the permanent fields are valid and the
                            // temporary fields are all valid or all invalid.
                            ViewCompat.setBackgroundTintList(it, ColorStateList.valueOf(requireContext().getColorCompat(R.color.greenyBlue)))
                            it.isClickable = true
                        }

                    }
                }

                requireView().findViewById<AutoCompleteTextView>(temp_country).actionDoneListener {
                    // The done listener is set again on every updateState run and captures that
                    // run's values. Unlike the button state, it submits only when all six
                    // validators were valid, including the temporary ones.
                    if (tempAllValid && permAllValid)
                        requireView().findViewById<Button>(next_button).callOnClick()
                }
            }
            // Shows the view at its target height right away. The scroll is posted so it runs
            // after the pending layout, once the new height is known, which brings the new fields
            // into view.
            val expandView = { v:View, duration: Long, targetHeight: Int ->

                    v.visibility = View.VISIBLE

                    v.layoutParams.height = targetHeight
                    v.requestLayout()

                v.post {
                    requireView().findViewById<NestedScrollView>(scroll_view).fullScroll(View.FOCUS_DOWN)
                }

            }

            // Clears the text and error of each temporary field, so a closed panel keeps no
            // leftover input or error for the next opening.
            fun resetTempFields() {

                    requireView().findViewById<AutoCompleteTextView>(temp_street).text.clear()
                    requireView().findViewById<EditTextPlaces>(temp_street_layout).setError(null)

                    requireView().findViewById<AutoCompleteTextView>(temp_city).text.clear()
                    requireView().findViewById<EditTextPlaces>(temp_city_layout).setError(null)

                    requireView().findViewById<AutoCompleteTextView>(temp_country).text.clear()
                    requireView().findViewById<EditTextPlaces>(temp_country_layout).setError(null)

                }


            // Assigned only after updateState exists, because each validator takes it as its
            // callback. The CountryValidator also gets the loaded countries list.
            permValidators = arrayOf(RequiredFieldValidator(requireView().findViewById<AutoCompleteTextView>(perm_street),onValidityChanged = updateState),
                RequiredFieldValidator(requireView().findViewById<AutoCompleteTextView>(perm_city),onValidityChanged = updateState),
                CountryValidator(requireView().findViewById<AutoCompleteTextView>(perm_country),countries,callback = updateState)
            )

            tempValidators = arrayOf(RequiredFieldValidator(requireView().findViewById<AutoCompleteTextView>(temp_street),onValidityChanged = updateState),
                RequiredFieldValidator(requireView().findViewById<AutoCompleteTextView>(temp_city),onValidityChanged = updateState),
                CountryValidator(requireView().findViewById<AutoCompleteTextView>(temp_country),countries,callback = updateState)
            )

            // An instance of CollapseViewFunction, used to hide the temporary panel when it
            // closes.
            val collapseView = object : CollapseViewFunction() {}


            // Toggles the temporary panel on each tap and uses tempExpanded to choose the
            // direction.
            requireView().findViewById<ConstraintLayout>(add_temp_address).setOnClickListener {
                if (!tempExpanded) {
                    // Opens the panel at WRAP_CONTENT height, so it takes the size of its fields.
                    expandView(requireView().findViewById<LinearLayout>(temp_container),750,ViewGroup.LayoutParams.WRAP_CONTENT)
                    // A 45° rotation marks the open state, and the closing branch sets 180°.
                    requireView().findViewById<ImageView>(icon).rotation = 45F
                    tempExpanded = true
                } else {
                    requireView().findViewById<ImageView>(icon).rotation = 180F
                    // Fields are cleared before the panel hides, so later validator and button
                    // logic sees them empty.
                    resetTempFields()

                    // Height 0 together with GONE keeps the closed panel from taking any space.
                    collapseView.collapse(requireView().findViewById<LinearLayout>(temp_container),750,0)
                    tempExpanded = false
                }
            }


        }


    }

}
