/*
 * Moves the host to step 3, sets its address to "id" and sets the profile document type to 0.
 */
package com.dranetor.app.ui.kycNew

import android.view.View

class IdCardClickListener(private val f: KycActions?) : View.OnClickListener {
    override fun onClick(view: View?) {
        f?.navigateToStep(3)
        f?.setAddress("id")
        f?.profileDocument?.type = 0
    }
}
