package com.dranetor.app.ui.kycNew

import android.view.View

/**
 * Hands the country row click to the host's openCountryPicker.
 */
class SelectCountryListener(private val f: KycActions) : View.OnClickListener {
    override fun onClick(view: View?) {
        f.openCountryPicker()
    }
}
