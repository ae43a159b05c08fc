/*
 * Shows a captured photo for review and reports the choice to the nearest ValidationCallback. It
 * reads the "image" path and "autoRotate" flag set by the activity, and loads the bitmap with the
 * loader the flag selects. Landscape bitmaps are turned upright for display, and the button labels
 * come from optional "retake_label" and "ok_label" arguments. Retake calls onReset through
 * RetakeClickListener, and OK calls onValueChanged with the unchanged path, not the rotated
 * bitmap.
 */
package com.dranetor.app.ui.kyc

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.GlideApp
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.QrBitmapHelper
import com.dranetor.app.util.getStatusBarHeight

class CheckImageFragment : BaseFragment() {
    override val layoutId = R.layout.fragment_check_photo

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val titleLayoutParams = requireView().findViewById<TextView>(R.id.title).layoutParams as ViewGroup.MarginLayoutParams
        titleLayoutParams.topMargin = titleLayoutParams.topMargin + requireActivity().getStatusBarHeight()
        requireView().findViewById<TextView>(R.id.title).layoutParams = titleLayoutParams

        val autoRotate = requireArguments().getBoolean("autoRotate", false)

        // Both branches use !!, so a missing "image" argument throws here.
        var tempBitmap = if (autoRotate) {
            QrBitmapHelper.loadTempBitmapForDisplay(
                requireContext(),
                arguments?.getString("image")!!
            )
        } else {
            QrBitmapHelper.loadTempBitmap(
                requireContext(),
                arguments?.getString("image")!!
            )
        }
        // Show landscape images in portrait orientation
        if (tempBitmap != null && tempBitmap.width > tempBitmap.height) {
            timber.log.Timber.d("rotated")
            // Example: a 4000×3000 bitmap becomes 3000×4000; square and portrait bitmaps, and a
            // null result from the loader, are left as they are.
            val matrix = Matrix()
            matrix.postRotate(90.0f)
            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.width, tempBitmap.height, matrix, true)
        }
        requireView().findViewById<Button>(R.id.retake_button).text = arguments?.getString("retake_label") ?: getString(R.string.retake_the_photo)
        requireView().findViewById<Button>(R.id.retake_button).stateListAnimator = null
        requireView().findViewById<Button>(R.id.ok_button).text = arguments?.getString("ok_label") ?: getString(
            R.string.quality_is_good)
        // Glide ties the load to this fragment's lifecycle, and fitCenter scales the whole image
        // to fit inside the view.
        GlideApp.with(this)
            .load(tempBitmap).fitCenter().into(requireView().findViewById<ImageView>(R.id.image))

        // Same search as the camera screen; inside CameraActivity it ends at the activity.
        var view = parentFragment

        // Look for the callback among the parent fragments, then the activity and the context
        var parent: Any? = view
        while (parent !is ValidationCallback) {
            view = view?.parentFragment
            parent = view
            if (view != null) {
                continue
            }
            parent = activity as? ValidationCallback

            if (parent == null) {
                parent = context as? ValidationCallback
            }
            break
        }
        // When no callback is found, both buttons do nothing.
        val callback = parent as? ValidationCallback

        requireView().findViewById<Button>(R.id.retake_button).setOnClickListener(RetakeClickListener(callback))

        requireView().findViewById<Button>(R.id.ok_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                callback?.onValueChanged(arguments?.getString("image")!!)
            }
        })
    }
}
