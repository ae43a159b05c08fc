/*
 * Sends a click to the activity's onConfirm, which sets result 2 and finishes.
 */
package com.dranetor.app.ui.loyalty.answer

import android.view.View

internal class ExitClickListener(private val activity: LoyaltyAnswerActivity?) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity?.onConfirm()
    }

}
