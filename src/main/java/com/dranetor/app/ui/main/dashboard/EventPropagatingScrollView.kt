/*
 * Lets this scroll view take over a touch only when its own interception logic and a gesture
 * detector agree the motion is a clearly vertical scroll, so its children keep all other gestures.
 */
package com.dranetor.app.ui.main.dashboard

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.core.view.GestureDetectorCompat
import androidx.core.widget.NestedScrollView
import kotlin.math.abs

class EventPropagatingScrollView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
): NestedScrollView(context, attrs, defStyleAttr) {
  private val touchDetector = GestureDetectorCompat(
    context,
    VerticalScrollListener()
  )


  class VerticalScrollListener : GestureDetector.SimpleOnGestureListener() {
    // Only clearly vertical scrolls count as handled
    override fun onScroll(event: MotionEvent?, event1: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
      // The vertical distance must exceed the horizontal by more than 50, so dx 10 with dy 70
      // counts and dy 55 does not.
      return abs(distanceY) > abs(distanceX) + 50
    }
  }

  override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
    // Because && short-circuits, the detector only sees events that super already wants to
    // intercept.
    return super.onInterceptTouchEvent(event) && touchDetector
      .onTouchEvent(event!!)
  }
}
