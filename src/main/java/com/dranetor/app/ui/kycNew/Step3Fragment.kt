/*
 * Guides the user through photographing both sides of an ID card. A button tap checks the camera
 * permission, asks for it with request code 0 when it is missing, and otherwise calls startCapture
 * for the side held in currentSide. onActivityResult takes the returned image path and stores it
 * in the host's profileDocument. After the front side it switches the screen to the flip prompt;
 * after the back side it sets the document type and moves to step 5. currentSide is the only state
 * the steps share, and it survives recreation through the saved instance bundle.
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
import com.dranetor.app.api.Analytics
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.kyc.CameraActivity
import com.dranetor.app.util.getStatusBarHeight

class Step3Fragment : BaseFragment() {
    // 0 while the first side of the card is captured, 1 once the card has been flipped
    private var currentSide = 0

    override val layoutId = R.layout.fragment_enable_camera

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation the bundle is null and the side stays 0. After recreation the saved
        // value is read back, so a later camera result is applied to the side that was being
        // taken.
        currentSide = savedInstanceState?.getInt("current_side", currentSide) ?: currentSide
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("current_side", currentSide)
    }

    /**
     * Both branches log the same photo_initiated event and use the same 288 by 200 ratio. Only the
     * title differs: front_side for side 0 and back_side otherwise.
     */
    private fun startCapture() {
        if (currentSide == 0) {
            Analytics.logEvent("photo_initiated")
            CameraActivity.launch(this, getString(R.string.front_side), ratioX = 288, ratioY = 200)

        } else {
            Analytics.logEvent("photo_initiated")
            CameraActivity.launch(this, getString(R.string.back_side), ratioX = 288, ratioY = 200)

        }
    }

    /**
     * Code 0 matches the request made by the button. An empty grantResults array, which Android
     * delivers when the request is interrupted, is treated as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            0 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCapture()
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
        layoutParams.topMargin += requireActivity().getStatusBarHeight()
        margin.layoutParams = layoutParams

        // Looks up the hosting KycActions through the parent fragments, then the activity and the context
        var parentFrag: Fragment? = this.parentFragment
        // Stops at the first ancestor that is a KycActions, or at the outermost fragment when
        // none is.
        while (parentFrag !is KycActions && parentFrag?.parentFragment != null) {
            parentFrag = parentFrag.parentFragment
        }

        // This is null when the loop stopped at an outermost fragment that is not a KycActions, or
        // when there was no parent at all. In that case the activity and then the context are
        // tried.
        var kycActions: KycActions? = if (parentFrag is KycActions) parentFrag else null

        if (kycActions === null) {
            kycActions = activity as? KycActions ?: context as? KycActions
        }

        requireView().findViewById<TextView>(R.id.title_text).text = getString(R.string.photo_id_card)
        requireView().findViewById<ImageView>(R.id.document_image).setImageResource(R.drawable.ic_kyc_id)
        requireView().findViewById<Button>(R.id.enable_camera).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Code 0 is the value onRequestPermissionsResult checks. A grant there calls
                    // startCapture, so the capture starts without a second tap.
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 0)
                } else {
                    startCapture()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            // Only request code 1 with result code 1 is handled. Any other pair falls straight
            // through to the superclass.
            1 -> {
                when (resultCode) {
                    1 -> {
                        // Returning here skips super.onActivityResult. currentSide keeps its
                        // value, so the same side is captured on the next tap.
                        if (data == null) {
                            Toast.makeText(context, "Error while capturing image", Toast.LENGTH_LONG).show()
                            return
                        }

                        // getStringExtra gives null when the extra is missing, and that null is
                        // stored as is.
                        val imagePath = data.getStringExtra("image_path")

                        // Trace: the first success, with currentSide 0, stores the front image,
                        // switches the title, illustration and button text, and sets currentSide
                        // to 1. The next success takes this branch, stores the back image, sets
                        // type 0 and navigates to step 5.
                        if (currentSide != 0) {
                            val kycActions = context as KycActions

                            kycActions.profileDocument.document_back_image = imagePath
                            kycActions.profileDocument.type = 0
                            kycActions.navigateToStep(5)
                        } else {
                            (context as KycActions).profileDocument.document_front_image = imagePath
                            requireView().findViewById<TextView>(R.id.title_text).text = getString(R.string.flip_your_id_card)
                            requireView().findViewById<ImageView>(R.id.document_image).setImageResource(R.drawable.ic_ill_turn)
                            requireView().findViewById<Button>(R.id.enable_camera).text = getString(R.string.take_photo)

                            currentSide = 1
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
