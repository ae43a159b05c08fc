/*
 * Captures a single photo for the passport flow and records it as the front image of the host's
 * profileDocument. A button tap checks the camera permission and requests it with code 0 when it
 * is missing. The camera is launched either straight away or from the grant in
 * onRequestPermissionsResult, both times with the same title and a 288 by 200 ratio. A successful
 * result, request code 1 with result code 1, stores the path, sets the document type to 1 and
 * moves to step 6. The two-sided ID card flow in Step3Fragment sets type 0 and goes to step 5
 * instead.
 */
package com.dranetor.app.ui.kycNew

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.kyc.CameraActivity
import com.dranetor.app.util.getStatusBarHeight

class Step4Fragment : BaseFragment() {
    override val layoutId = R.layout.fragment_enable_camera

    /**
     * An empty grantResults array, delivered when the request is interrupted, counts as a denial
     * and shows the toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            0 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Runs when the button's permission request with code 0 is granted.
                    CameraActivity.launch(this, getString(R.string.photo_page), ratioX = 288, ratioY = 200)
                } else {
                    Toast.makeText(context, "Camera permission is required", Toast.LENGTH_LONG).show()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val margin = requireView().findViewById<View>(R.id.progress)
        val layoutParams = margin.layoutParams as ViewGroup.MarginLayoutParams
        // The status bar height is added to the top margin from the inflated layout, which moves
        // the progress view below the status bar.
        layoutParams.topMargin += requireActivity().getStatusBarHeight()
        margin.layoutParams = layoutParams

        // Looks up the hosting KycActions through the parent fragments, then the activity and the context
        var parentFrag: Fragment? = this.parentFragment
        // Stops at the first ancestor that is a KycActions, or at the outermost fragment when
        // none is.
        while (parentFrag !is KycActions && parentFrag?.parentFragment != null) {
            parentFrag = parentFrag.parentFragment
        }

        // This is null when no ancestor fragment is a KycActions. The activity and then the
        // context are tried after that.
        var kycActions: KycActions? = if (parentFrag is KycActions) parentFrag else null

        if (kycActions === null) {
            kycActions = activity as? KycActions ?: context as? KycActions
        }

        requireView().findViewById<TextView>(R.id.title_text).text = getString(R.string.photo_passport)
        requireView().findViewById<ImageView>(R.id.document_image).setImageResource(R.drawable.ic_kyc_pass)
        requireView().findViewById<Button>(R.id.enable_camera).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Request code 0 is the value onRequestPermissionsResult checks before it
                    // launches the camera.
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 0)
                } else {
                    CameraActivity.launch(this@Step4Fragment, getString(R.string.photo_page), ratioX = 288, ratioY = 200)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            1 -> {
                when (resultCode) {
                    1 -> {
                        // Returning here skips super.onActivityResult and leaves profileDocument
                        // untouched, so the user can tap the button again.
                        if (data == null) {
                            Toast.makeText(context, "Error while capturing image", Toast.LENGTH_LONG).show()
                            return
                        }

                        // A missing extra gives null, and that null is stored as the front image.
                        val imagePath = data.getStringExtra("image_path")
                        // Only request code 1 with result code 1 reaches here. If the context is
                        // not a KycActions, this cast throws.
                        val kycActions = context as KycActions

                        kycActions.profileDocument.document_front_image = imagePath
                        // Only one image is taken in this flow. It goes into the front slot, and
                        // navigation moves straight on to step 6 with no flip step.
                        kycActions.profileDocument.type = 1
                        kycActions.navigateToStep(6)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
