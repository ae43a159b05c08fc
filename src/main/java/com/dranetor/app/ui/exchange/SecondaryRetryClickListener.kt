/*
 * Click listener that runs the supplied function, same as RetryClickListener.
 */
package com.dranetor.app.ui.exchange

import android.view.View

class SecondaryRetryClickListener(private val f: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        f.invoke()
    }
}
