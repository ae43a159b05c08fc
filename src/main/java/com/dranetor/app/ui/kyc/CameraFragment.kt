/*
 * Shows a live camera preview with a flash toggle and a shutter button, and hands each captured
 * photo as a Bitmap to the nearest BitmapCallback. onViewCreated does all the setup: it places the
 * title below the status bar, picks the lens from the "camera_side" argument with a fallback to
 * BACK, and binds the CameraView to the view lifecycle. The shutter disables itself and calls
 * takePicture. The library then calls onPictureTaken, which decodes the bytes and climbs from
 * parent fragments to the activity and context to find the receiver.
 */
package com.dranetor.app.ui.kyc

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hideSoftKeyboard
import com.otaliastudios.cameraview.CameraView

class CameraFragment : BaseFragment() {
    override val layoutId = R.layout.fragment_camera

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.title).text = arguments?.getString("title")
        val titleLayoutParams = requireView().findViewById<TextView>(R.id.title).layoutParams as ViewGroup.MarginLayoutParams
        // The hosting activity draws under the status bar, so the bar's height is added to the
        // layout's own top margin once per created view.
        titleLayoutParams.topMargin = titleLayoutParams.topMargin + requireActivity().getStatusBarHeight()
        requireView().findViewById<TextView>(R.id.title).layoutParams = titleLayoutParams
        var facing = arguments?.getSerializable("camera_side") as? com.otaliastudios.cameraview.controls.Facing
            ?: com.otaliastudios.cameraview.controls.Facing.BACK

        val ctx = context ?: return
        // With no camera at all, the toast is shown and nothing below runs, so neither button is
        // wired.
        if (!com.otaliastudios.cameraview.CameraUtils.hasCameras(ctx)) {
            Toast.makeText(ctx, "This app requires camera", Toast.LENGTH_LONG).show()
            return
        }

        // Fall back to the other camera when the requested one is missing
        if (!com.otaliastudios.cameraview.CameraUtils.hasCameraFacing(ctx, com.otaliastudios.cameraview.controls.Facing.FRONT) && facing == com.otaliastudios.cameraview.controls.Facing.FRONT) {
            // Example: FRONT requested on a device with only a back camera becomes BACK.
            facing = com.otaliastudios.cameraview.controls.Facing.BACK
        } else if (!com.otaliastudios.cameraview.CameraUtils.hasCameraFacing(ctx, com.otaliastudios.cameraview.controls.Facing.BACK) && facing == com.otaliastudios.cameraview.controls.Facing.BACK) {
            facing = com.otaliastudios.cameraview.controls.Facing.FRONT
        }

        requireView().findViewById<CameraView>(R.id.camera_view).setLifecycleOwner(viewLifecycleOwner)
        requireView().findViewById<CameraView>(R.id.camera_view).facing = facing
        requireView().findViewById<CameraView>(R.id.camera_view).mapGesture(com.otaliastudios.cameraview.gesture.Gesture.PINCH, com.otaliastudios.cameraview.gesture.GestureAction.ZOOM)
        requireView().findViewById<CameraView>(R.id.camera_view).mapGesture(com.otaliastudios.cameraview.gesture.Gesture.TAP, com.otaliastudios.cameraview.gesture.GestureAction.AUTO_FOCUS)
        requireView().findViewById<CameraView>(R.id.camera_view).audio = com.otaliastudios.cameraview.controls.Audio.OFF
        requireView().findViewById<CameraView>(R.id.camera_view).addCameraListener(object : com.otaliastudios.cameraview.CameraListener() {
            // decodeByteArray gives null for bytes it cannot decode, and that null is still passed
            // to the receiver.
            override fun onPictureTaken(result: com.otaliastudios.cameraview.PictureResult) {
                // Inside CameraActivity the parent fragment is the NavHostFragment, which is not a
                // receiver and has no parent fragment, so the search ends at the activity.
                var view = this@CameraFragment.parentFragment

                // Look for the bitmap receiver among the parent fragments, then the activity and the context
                var parent: Any? = view
                // The loop stops at the first parent fragment that implements BitmapCallback. Once
                // the chain runs out, it checks the activity, then the context, and breaks, so
                // parent can end as null and no call is made.
                while (parent !is com.otaliastudios.cameraview.BitmapCallback) {
                    view = view?.parentFragment
                    parent = view
                    if (view != null) {
                        continue
                    }
                    parent = activity as? com.otaliastudios.cameraview.BitmapCallback

                    if (parent == null) {
                        parent = context as? com.otaliastudios.cameraview.BitmapCallback
                    }
                    break
                }
                (parent as? com.otaliastudios.cameraview.BitmapCallback)?.onBitmapReady(BitmapFactory.decodeByteArray(result.data, 0, result.data.size))
            }
        })

        requireView().findViewById<ImageView>(R.id.btn_flash).setOnClickListener(object :  View.OnClickListener {
            override fun onClick(view: View) {
                // Any flash mode other than TORCH switches to TORCH, so the button works as an
                // on/off torch.
                if (requireView().findViewById<CameraView>(R.id.camera_view).flash == com.otaliastudios.cameraview.controls.Flash.TORCH) {
                    requireView().findViewById<CameraView>(R.id.camera_view).setFlash(com.otaliastudios.cameraview.controls.Flash.OFF)
                } else {
                    requireView().findViewById<CameraView>(R.id.camera_view).setFlash(com.otaliastudios.cameraview.controls.Flash.TORCH)
                }
            }
        })
        requireView().findViewById<ImageButton>(R.id.camera_button).setOnClickListener(object :  View.OnClickListener {
            override fun onClick(view: View) {
                // Disabled before capture so a repeated tap cannot start a second capture; a new
                // view, as after onReset navigates back here, starts clickable again.
                requireView().findViewById<ImageButton>(R.id.camera_button).isClickable = false
                requireView().findViewById<CameraView>(R.id.camera_view).takePicture()
            }
        })
        hideSoftKeyboard()
    }
}
