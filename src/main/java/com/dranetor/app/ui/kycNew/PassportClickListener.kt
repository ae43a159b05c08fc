/*
 * Moves the host to step 4, sets its address to "passport" and sets the profile document type to
 * 1.
 */
package com.dranetor.app.ui.kycNew

import android.view.View

class PassportClickListener(private val f: KycActions?) : View.OnClickListener {
    override fun onClick(view: View?) {
        f?.navigateToStep(4)
        f?.setAddress("passport")
        f?.profileDocument?.type = 1
    }
}
