package com.dranetor.app.ui.kycNew

import android.view.View

/**
 * Moves the host to step 1. A click does nothing when no host was found.
 */
class NextButtonListener(private val f: KycActions?) : View.OnClickListener {
    override fun onClick(view: View?) {
        f?.navigateToStep(1)
    }
}
