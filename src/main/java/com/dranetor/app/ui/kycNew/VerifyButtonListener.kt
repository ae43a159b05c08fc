/*
 * Routes the verify tap by the chosen country's configuration group. Group 2 goes straight to step
 * 4 as a passport, and any other group goes to the document choice on step 2.
 */
package com.dranetor.app.ui.kycNew

import android.view.View

class VerifyButtonListener(private val f: KycActions) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (f.country.configuration.group == 2) {
            f.profileDocument?.type = 1
            f.navigateToStep(4)
            timber.log.Timber.d("type made for passport")
        } else f.navigateToStep(2)
    }
}
