package com.dranetor.app.ui.loyalty.receipt

import android.view.View
import com.dranetor.app.ui.kyc.ValidationCallback

/**
 * Asks the host to reset; does nothing when no callback was found.
 */
class RetakeClickListener(private val callback: ValidationCallback?) : View.OnClickListener {
    override fun onClick(
        view: View,
    ) {
        callback?.onReset()
    }
}
