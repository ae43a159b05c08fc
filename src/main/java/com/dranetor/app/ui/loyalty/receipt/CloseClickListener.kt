/*
 * Forwards a tap to the callback's onConfirm; a null callback makes the tap do nothing.
 */
package com.dranetor.app.ui.loyalty.receipt

import android.view.View
import com.dranetor.app.ui.loyalty.Callback

class CloseClickListener(private val callback: Callback?) : View.OnClickListener {
    override fun onClick(
        view: View,
    ) {
        callback?.onConfirm()
    }
}
