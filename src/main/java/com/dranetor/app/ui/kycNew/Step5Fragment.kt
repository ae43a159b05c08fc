/*
 * Takes the selfie with the front camera and records the returned path as the photo in the host's
 * user profile. When the camera permission is missing, a button tap requests it with code 0;
 * otherwise the tap launches the camera. onActivityResult handles only request code 1 with result
 * code 1. It then reads the country's ID-card required field list to choose between step 7, step 8
 * and the upload.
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
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.kyc.CameraActivity
import com.dranetor.app.util.getStatusBarHeight
import com.otaliastudios.cameraview.controls.Facing

/**
 * Selfie holding the ID card, taken with the front camera. The next step depends on
 * the country's ID-card required fields.
 */
class Step5Fragment : BaseFragment() {
    override val layoutId = R.layout.fragment_enable_camera

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val margin = requireView().findViewById<View>(R.id.progress)
        val layoutParams = margin.layoutParams as ViewGroup.MarginLayoutParams
        // Adds the status bar height to the progress view's top margin from the layout.
        layoutParams.topMargin += requireActivity().getStatusBarHeight()
        margin.layoutParams = layoutParams

        requireView().findViewById<TextView>(R.id.title_text).text = getString(R.string.take_photo_id)
        requireView().findViewById<ImageView>(R.id.document_image).setImageResource(R.drawable.ic_ill_idphoto)
        // The shared camera layout's default button text is replaced with take_photo.
        requireView().findViewById<Button>(R.id.enable_camera).text = getString(R.string.take_photo)

        requireView().findViewById<Button>(R.id.enable_camera).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 0)
                } else {
                    // Unlike the document steps, this launch passes Facing.FRONT and the
                    // selfie_suplja string, and gives no ratio.
                    CameraActivity.launch(this@Step5Fragment, getString(R.string.photo_with_id), Facing.FRONT, getString(R.string.selfie_suplja))
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            1 -> {
                when (resultCode) {
                    1 -> {
                        // Returning here skips super.onActivityResult and leaves the profile photo
                        // as it was.
                        if (data == null) {
                            Toast.makeText(context, "Error while capturing image", Toast.LENGTH_LONG).show()
                            return
                        }

                        val kycActions = context as KycActions
                        val imagePath = data.getStringExtra("image_path")

                        // When profile is null, the ?. assignment writes nothing, yet the routing
                        // below still runs.
                        kycActions.userProfile.profile?.photo = imagePath

                        // permanent_address is checked first, so step 7 wins when both fields are
                        // required. Step 8 is used only when identity_number alone is listed, and
                        // with neither the data is uploaded.
                        if (kycActions.country.configuration.required_fields.id.contains("permanent_address")) {
                            kycActions.navigateToStep(7)
                        } else if (kycActions.country.configuration.required_fields.id.contains("identity_number")) {
                            kycActions.navigateToStep(8)
                        } else {
                            // This is reached only when the ID list has neither field, for example
                            // when the list is empty.
                            kycActions.uploadData()
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
