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
import com.dranetor.app.ResourceIds
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hideFragmentSoftKeyboard
import com.otaliastudios.cameraview.CameraView

/**
 * Capture screen. Its arguments come from CameraActivity.onReset.
 */
class CameraFragment : BaseFragment() {
    override fun getGlide2(): Int? {return layoutId}
    private  val layoutId = R.layout.fragment_camera

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(ResourceIds.title).text = arguments?.getString("title")
        val titleLayoutParams = requireView().findViewById<TextView>(ResourceIds.title).layoutParams as ViewGroup.MarginLayoutParams
        // Adds the status bar height because the activity draws under the status bar.
        titleLayoutParams.topMargin = titleLayoutParams.topMargin + getStatusBarHeight(requireActivity())
        requireView().findViewById<TextView>(ResourceIds.title).layoutParams = titleLayoutParams
        // A missing or wrongly typed "camera_side" falls back to BACK.
        var facing = arguments?.getSerializable("camera_side") as? com.otaliastudios.cameraview.k.e
            ?: com.otaliastudios.cameraview.k.e.BACK

        val ctx = context ?: return
        // When this check fails, setup stops here, so the capture and flash buttons get no
        // listeners.
        if (!com.otaliastudios.cameraview.e.j(ctx)) {
            Toast.makeText(ctx, "This app requires camera", Toast.LENGTH_LONG).show()
            return
        }

        // Fall back to the other camera when the requested one is missing
        if (!com.otaliastudios.cameraview.e.i(ctx, com.otaliastudios.cameraview.k.e.FRONT) && facing == com.otaliastudios.cameraview.k.e.FRONT) {
            facing = com.otaliastudios.cameraview.k.e.BACK
        } else if (!com.otaliastudios.cameraview.e.i(ctx, com.otaliastudios.cameraview.k.e.BACK) && facing == com.otaliastudios.cameraview.k.e.BACK) {
            facing = com.otaliastudios.cameraview.k.e.FRONT
        }

        // Binds the camera to the view's lifecycle, so it follows this view rather than the
        // fragment, which can outlive its view.
        requireView().findViewById<CameraView>(ResourceIds.camera_view).setLifecycleOwner(viewLifecycleOwner)
        requireView().findViewById<CameraView>(ResourceIds.camera_view).facing = facing
        requireView().findViewById<CameraView>(ResourceIds.camera_view).C(com.otaliastudios.cameraview.o.a.PINCH, com.otaliastudios.cameraview.o.b.ZOOM)
        requireView().findViewById<CameraView>(ResourceIds.camera_view).C(com.otaliastudios.cameraview.o.a.TAP, com.otaliastudios.cameraview.o.b.AUTO_FOCUS)
        requireView().findViewById<CameraView>(ResourceIds.camera_view).audio = com.otaliastudios.cameraview.k.a.OFF
        requireView().findViewById<CameraView>(ResourceIds.camera_view).p(object : com.otaliastudios.cameraview.b() {
            // The captured bytes are decoded here. decodeByteArray gives null for undecodable
            // data, and the receiver handles that null.
            override fun h(result: com.otaliastudios.cameraview.f) {
                var view = this@CameraFragment.parentFragment

                // Look for the bitmap receiver among the parent fragments, then the activity and the context
                var parent: Any? = view
                // If no receiver is found, the decoded image is dropped without notice.
                while (parent !is com.otaliastudios.cameraview.a) {
                    view = view?.parentFragment
                    parent = view
                    if (view?.parentFragment != null) {
                        continue
                    }
                    parent = activity as? com.otaliastudios.cameraview.a

                    if (parent == null) {
                        parent = context as? com.otaliastudios.cameraview.a
                    }
                    break
                }
                (parent as? com.otaliastudios.cameraview.a)?.u(BitmapFactory.decodeByteArray(result.a(), 0, result.a().size))
            }
        })

        requireView().findViewById<ImageView>(ResourceIds.btn_flash).setOnClickListener(object :  View.OnClickListener {
            override fun onClick(view: View) {
                // Only TORCH and OFF are toggled between. Any other flash mode switches to TORCH.
                if (requireView().findViewById<CameraView>(ResourceIds.camera_view).flash == com.otaliastudios.cameraview.k.f.TORCH) {
                    requireView().findViewById<CameraView>(ResourceIds.camera_view).setFlash(com.otaliastudios.cameraview.k.f.OFF)
                } else {
                    requireView().findViewById<CameraView>(ResourceIds.camera_view).setFlash(com.otaliastudios.cameraview.k.f.TORCH)
                }
            }
        })
        requireView().findViewById<ImageButton>(ResourceIds.camera_button).setOnClickListener(object :  View.OnClickListener {
            override fun onClick(view: View) {
                // Disabled before capturing to block repeated taps. Nothing here enables it again.
                // A retake navigates to cameraFragment anew, which builds a fresh view.
                requireView().findViewById<ImageButton>(ResourceIds.camera_button).isClickable = false
                requireView().findViewById<CameraView>(ResourceIds.camera_view).I()
            }
        })
        hideFragmentSoftKeyboard()
    }
}
