/*
 * Previews a captured receipt photo stored as a temp file and lets the user keep it or retake it.
 * The file name comes from the "image" argument, and Glide loads the file scaled to fit. Both
 * buttons report to the nearest parent ValidationCallback: retake calls onReset, and OK passes the
 * same file name to onValueChanged.
 */
package com.dranetor.app.ui.loyalty.receipt

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.GlideApp
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.kyc.ValidationCallback
import com.dranetor.app.util.QrBitmapHelper
import com.dranetor.app.util.getStatusBarHeight

class CheckImageFragment : BaseFragment() {

    override val layoutId
        get() = R.layout.fragment_check_photo_receipt

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        val title = requireView().findViewById<TextView>(R.id.title)
        val layoutParams = title.layoutParams as ViewGroup.MarginLayoutParams
        // Adds the status bar height to the title's existing top margin, so the title sits below
        // the status bar.
        layoutParams.topMargin += requireActivity().getStatusBarHeight()
        title.layoutParams = layoutParams

        // Throws if there is no "image" argument, because the result is forced non-null.
        val imageFilename = arguments?.getString("image")!!
        val imageFile = QrBitmapHelper.getTempFile(requireContext(), imageFilename)
        GlideApp.with(this).load(imageFile).fitCenter()
            .into(requireView().findViewById<ImageView>(R.id.image))

        val callback = findParent<ValidationCallback>()

        requireView().findViewById<Button>(R.id.retake_button)
            .setOnClickListener(RetakeClickListener(callback))

        requireView().findViewById<Button>(R.id.ok_button).setOnClickListener {
            callback?.onValueChanged(arguments?.getString("image")!!)
        }
    }
}
