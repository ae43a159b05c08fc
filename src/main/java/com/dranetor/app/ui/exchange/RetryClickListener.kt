/*
 * Click listener that runs the supplied function, ignoring the clicked view.
 */
package com.dranetor.app.ui.exchange

import android.view.View

class RetryClickListener(private val f: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        f.invoke()
    }

}
