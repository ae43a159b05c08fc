/*
 * Forwards a click to the callback's onAnswerConfirmed and ignores it when the callback is null.
 */
package com.dranetor.app.ui.loyalty.answer

import android.view.View

internal class CloseClickListener(private val callback: AnswerCallback?) : View.OnClickListener {
    override fun onClick(v: View?) {
        callback?.onAnswerConfirmed()
    }

}
