package com.dranetor.app.ui.kycNew

import android.view.View

/**
 * Moves the host to the given step (1 by default). A click does nothing when no host was found.
 */
class NextButtonListener(private val f: KycActions?, private val step: Int = 1) : View.OnClickListener {
    override fun onClick(view: View?) {
        f?.navigateToStep(step)
    }
}
