/*
 * Keeps an image's top margin in step with the activity's status bar mode on every global layout
 * pass. It adds a margin equal to the status bar height when content draws under the bar, and
 * removes it when content does not.
 */
package com.dranetor.app.util

import android.app.Activity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView

class StatusBarMarginListener(val activity: Activity, val imageView: ImageView): ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val imgParams = imageView.layoutParams as ViewGroup.MarginLayoutParams
        // requestLayout is called only when the margin is wrong, which prevents an endless cycle
        // of layout passes. Any positive top margin is reset to 0 when not under the status bar.
        if (activity.extendsUnderStatusBar() && imgParams.topMargin == 0) {
            imgParams.topMargin = activity.getStatusBarHeight()
            imageView.requestLayout()
        } else if (!activity.extendsUnderStatusBar() && imgParams.topMargin > 0) {
            imgParams.topMargin = 0
            imageView.requestLayout()
        }
    }
}
