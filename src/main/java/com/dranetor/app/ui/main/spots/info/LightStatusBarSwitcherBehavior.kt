/*
 * Drives a view's background and the status bar icon style from the position of any AppBarLayout
 * in the same CoordinatorLayout. On each bar move, it turns the light status bar on once the bar
 * has scrolled almost fully away. It also blends the child's background from transparent to white
 * over the last stretch of the collapse. The status bar height read at construction sets both the
 * threshold and the length of that fade.
 */
package com.dranetor.app.ui.main.spots.info

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.dranetor.app.util.dp
import com.dranetor.app.util.getActivity
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.setLightStatusBar
import com.google.android.material.appbar.AppBarLayout
import kotlin.math.max
import kotlin.math.min

class LightStatusBarSwitcherBehavior(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<View>(context, attrs) {
    /**
     * Holds the status bar height despite the name; it is 0 when the context yields no activity.
     */
    private val toolbarHeight = context.getActivity()?.getStatusBarHeight() ?: 0
    private val colorEvaluator = ArgbEvaluator()

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean =
        dependency is AppBarLayout

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val currentColor = (child.background as? ColorDrawable)?.color

        // The light status bar turns on once the bar's visible remainder, height + y, falls below
        // half the status bar height plus 20 dp.
        if (dependency.y < -(dependency.height - toolbarHeight / 2f - 20.dp)) {
            parent.context.getActivity()?.setLightStatusBar(true)
        } else {
            parent.context.getActivity()?.setLightStatusBar(false)
        }

        // Fade the background from transparent to white while the app bar collapses
        val initialHeight = 20.dp
        // Measures how far the bar's bottom edge sits below 20 dp, then clamps it to the range
        // from 0 to toolbarHeight.
        val y = dependency.height + dependency.y - initialHeight
        val clamped = max(0f, min(y, toolbarHeight.toFloat()))
        // The clamped distance maps linearly and inverted to a blend fraction; for example, with
        // toolbarHeight 24 and clamped 12, the fraction is 0.5 and the background is half-white.
        val fraction = 1 - (clamped / toolbarHeight)
        val newColor = colorEvaluator.evaluate(fraction, Color.TRANSPARENT, Color.WHITE) as Int

        child.setBackgroundColor(newColor)
        return true
    }
}
