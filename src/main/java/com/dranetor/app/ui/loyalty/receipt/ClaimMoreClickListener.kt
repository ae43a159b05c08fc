/*
 * Forwards a tap to the callback's onCancel2; a null callback makes the tap do nothing.
 */
package com.dranetor.app.ui.loyalty.receipt

import android.view.View
import com.dranetor.app.ui.loyalty.Callback

class ClaimMoreClickListener(private val callback: Callback?) : View.OnClickListener {
    override fun onClick(
        view: View,
    ) {
        callback?.onCancel2()
    }
}
