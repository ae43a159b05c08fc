/*
 * Checks that an EditText's text exactly equals the name of one of the given countries, and relies
 * on TextValidator for text watching, background and error display.
 */
package com.dranetor.app.ui.kyc

import android.widget.EditText
import com.dranetor.app.R
import com.dranetor.app.api.globalData.Country

class CountryValidator(editText: EditText,
                       private val countries: List<Country>,
                       useBackground: Boolean = true,
                       callback: ((Boolean) -> Unit)? = null) :
    TextValidator(editText, useBackground, callback) {

    private val message = editText.context.getString(R.string.country_error)

    override fun getErrorMessage() = message

    override fun isValidText(s: String?): Boolean {
        return try {
            // The base constructor calls this before countries is assigned, so the list is still
            // null then; the lookup throws and the catch returns false. Matching is exact and
            // case-sensitive.
            countries.find { it.name == s } != null
        } catch (e: Exception) {
            false
        }
    }
}
