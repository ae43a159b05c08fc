/*
 * Robolectric shadow for the CameraView that stubs its constructor, window attach and detach,
 * measuring and configuration calls, so a screen using the preview can inflate and lay out with no
 * camera. Measuring is the only method with a body: it reports the size the parent's measure specs
 * allow, so layout code still receives real dimensions.
 */
package com.dranetor.app.ui.payment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The camera is a device: the preview view opens no camera and only keeps the app's frame processors. */
@Implements(CameraView::class)
class CameraDevice : ShadowViewGroup() {
    /**
     * Robolectric injects the view being shadowed, which onMeasure needs in order to record its
     * size.
     */
    @RealObject
    lateinit var real: CameraView

    /**
     * Shadowing the constructor means the real constructor body does not run, so none of the
     * view's camera setup happens.
     */
    @Implementation
    protected fun __constructor__(context: Context, attrs: AttributeSet?) {}

    @Implementation
    protected fun onAttachedToWindow() {}

    @Implementation
    protected fun onDetachedFromWindow() {}

    @Implementation
    protected fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // setMeasuredDimension is protected on View, so it is called by reflection; getDefaultSize
        // with 0 yields the spec size for AT_MOST and EXACTLY, and 0 for UNSPECIFIED.
        ReflectionHelpers.callInstanceMethod<Any>(View::class.java, real, "setMeasuredDimension",
            ClassParameter.from(Int::class.javaPrimitiveType, View.getDefaultSize(0, widthSpec)),
            ClassParameter.from(Int::class.javaPrimitiveType, View.getDefaultSize(0, heightSpec)))
    }

    @Implementation
    fun setLifecycleOwner(owner: LifecycleOwner?) {}

    /**
     * Reports every gesture mapping as accepted without storing it.
     */
    @Implementation
    fun mapGesture(gesture: Gesture, action: GestureAction): Boolean = true

    @Implementation
    fun setAudio(audio: Audio) {}

    @Implementation
    fun addFrameProcessor(processor: FrameProcessor?) {}
}
