/*
 * Forwards clicks to close on the given view; with a null view, clicks are ignored.
 */
package com.dranetor.app.ui.phone_verification

import android.view.View

internal class RetryClickListener(private val verificationView: PhoneVerificationView?) : View.OnClickListener {

    override fun onClick(v: View) {
        verificationView?.close()
    }

}
