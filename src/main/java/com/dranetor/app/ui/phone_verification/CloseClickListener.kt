/*
 * Click handler that tells the given PhoneVerificationView to close; with a null view a click does
 * nothing.
 */
package com.dranetor.app.ui.phone_verification

import android.view.View

internal class CloseClickListener(private val phoneVerificationView: PhoneVerificationView?) :
    View.OnClickListener {

    override fun onClick(v: View) {
        phoneVerificationView?.close()
    }
}
