/*
 * Fades an anchored view out when its AppBarLayout scrolls more than 80 dp upward, and back in
 * when the bar returns. CoordinatorLayout pairs the child with the bar its anchorId names, then
 * calls onDependentViewChanged on each bar move.
 */
package com.dranetor.app.ui.main.spots.info

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.dranetor.app.util.animateFloat
import com.dranetor.app.util.dp
import com.google.android.material.appbar.AppBarLayout

class CollapsingViewBehavior : CoordinatorLayout.Behavior<View>() {
    /**
     * Records the last fade target, so the 200 ms animation starts only when a threshold is
     * crossed and not on every scroll callback.
     */
    private var isFaded = false

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean =
        dependency is AppBarLayout && (child.layoutParams as CoordinatorLayout.LayoutParams).anchorId == dependency.id

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val ctx = parent.context
        // The bar's y goes negative as it scrolls up; for example, y = -100 dp is past the -80 dp
        // threshold, so the view fades out once.
        return if (dependency.y < (-80f).dp) {
            if (!isFaded) {
                isFaded = true
                child.animateFloat("alpha", 200, 0f)
                true
            } else
                false
        } else {
            if (isFaded) {
                isFaded = false
                child.animateFloat("alpha", 200, 1f)
                true
            } else
                false
        }
    }
}
