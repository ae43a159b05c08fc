package com.dranetor.app.ui.main.rewards

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.mmin18.widget.RealtimeBlurView

/**
 * Lets the caller supply the decor view instead of always taking it from the activity.
 */
internal class DecorViewOverlay : RealtimeBlurView {
    private val decorView: View?

    constructor(context: Context?, attrs: AttributeSet?, decorView: View?) : super(context, attrs) {
        this.decorView = decorView
    }

    // Falls back to the activity's decor view when none was supplied
    override fun getActivityDecorView(): View {
        return decorView ?: super.getActivityDecorView()
    }
}
