/*
 * Click handler that calls showNumberInput on the given PhoneVerificationView; clicks do nothing
 * when it is null.
 */
package com.dranetor.app.ui.phone_verification

import android.view.View

internal class VerifyClickListener(private val phoneVerificationView: PhoneVerificationView?) :
    View.OnClickListener {

    override fun onClick(v: View) {
        phoneVerificationView?.showNumberInput()
    }
}
