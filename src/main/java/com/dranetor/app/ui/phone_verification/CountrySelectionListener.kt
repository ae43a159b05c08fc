/*
 * Callback that gets the code and `Country` picked by the user.
 */
package com.dranetor.app.ui.phone_verification

import com.dranetor.app.api.globalData.Country

interface CountrySelectionListener {
    fun onCountrySelected(
        countryCode: String,
        country: Country
    )
}
