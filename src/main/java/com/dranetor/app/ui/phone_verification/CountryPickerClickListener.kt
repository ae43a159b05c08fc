/*
 * Forwards clicks to hideProgress on the given view, which opens the country picker; with a null
 * view, clicks are ignored.
 */
package com.dranetor.app.ui.phone_verification

import android.view.View

internal class CountryPickerClickListener(private val verificationView: PhoneVerificationView?) : View.OnClickListener {

    override fun onClick(v: View) {
        verificationView?.hideProgress()
    }

}
