/*
 * Shows a live camera preview for photographing a receipt and hands each capture to the nearest
 * parent BitmapCallback. The camera follows the view lifecycle and records no audio. It faces the
 * side given by the "camera_side" argument, or the back when that argument is absent. Pinch is
 * mapped to zoom and tap to autofocus. Pressing camera_button calls takePicture, and
 * onPictureTaken then decodes the picture data into a bitmap for the callback.
 */
package com.dranetor.app.ui.loyalty.receipt

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.util.getStatusBarHeight
import com.otaliastudios.cameraview.BitmapCallback
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraUtils
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction

class UploadCameraFragment : BaseFragment() {

    override val layoutId
        get() = R.layout.fragment_camera

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        view.findViewById<TextView>(R.id.title).apply {
            this.text = getString(R.string.take_a_photo_of_your_receipt)

            // Inside apply, this is the title view; its own findViewById matches itself, so the
            // margin lands on that same view.
            val layoutParams = findViewById<TextView>(R.id.title).layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin += requireActivity().getStatusBarHeight()
            findViewById<TextView>(R.id.title).layoutParams = layoutParams
        }

        // as? gives null for a missing or non-Facing value, so the default on the next line
        // applies.
        val cameraSide = arguments?.getSerializable("camera_side") as? Facing

        val facing = cameraSide ?: Facing.BACK

        // Binding to viewLifecycleOwner ties opening and closing the camera to the fragment's view
        // rather than to the fragment itself.
        requireView().findViewById<CameraView>(R.id.camera_view)
            .setLifecycleOwner(viewLifecycleOwner)
        requireView().findViewById<CameraView>(R.id.camera_view).facing = facing
        requireView().findViewById<CameraView>(R.id.camera_view).audio = Audio.OFF
        requireView().findViewById<CameraView>(R.id.camera_view)
            .mapGesture(Gesture.PINCH, GestureAction.ZOOM)
        requireView().findViewById<CameraView>(R.id.camera_view)
            .mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)

        requireView().findViewById<CameraView>(R.id.camera_view)
            .addCameraListener(object : CameraListener() {
                override fun onPictureTaken(result: PictureResult) {
                    // Decode the captured picture for the parent that handles bitmaps
                    val callback = findParent<BitmapCallback>()
                    // With no BitmapCallback ancestor, the capture is dropped without being
                    // decoded.
                    if (callback != null) {
                        // The two 1024 limits cap the decoded bitmap's width and height, so large
                        // captures are not decoded at full size.
                        CameraUtils.decodeBitmap(
                            result.data,
                            1024,
                            1024,
                            callback,
                        )
                    }
                }
            })

        requireView().findViewById<ImageView>(R.id.camera_button)
            .setOnClickListener {
                requireView().findViewById<CameraView>(R.id
                    .camera_view).takePicture()
            }
    }
}
