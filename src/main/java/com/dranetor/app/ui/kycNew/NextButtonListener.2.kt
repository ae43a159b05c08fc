package com.dranetor.app.ui.kycNew

import android.view.View

internal class NextButtonListener(
    private val actions: KycActions?,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Step 10 is passed through unchanged. With no actions, a click is ignored.
        actions?.navigateToStep(10)
    }
}
