/*
 * Passes a click on to the callback's onReset and ignores it when the callback is null.
 */
package com.dranetor.app.ui.kyc

import android.view.View

internal class RetakeClickListener(private val callback: ValidationCallback?):
    View.OnClickListener {
    override fun onClick(view: View) {
        if (callback != null) {
            callback.onReset()
        }
    }
}
