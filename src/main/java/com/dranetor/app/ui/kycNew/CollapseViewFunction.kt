/*
 * Hides a view immediately, sets its height to the target and requests a new layout.
 */
package com.dranetor.app.ui.kycNew

import android.view.View

internal open class CollapseViewFunction {
    fun collapse(v: View, duration: Long, targetHeight: Int) {
        v.visibility = View.GONE
        v.layoutParams.height = targetHeight
        v.requestLayout()
    }

}
