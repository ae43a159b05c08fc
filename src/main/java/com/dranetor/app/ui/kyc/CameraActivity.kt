/*
 * Runs a photo capture flow in its own navigation graph and returns the accepted image's path to
 * the launching fragment. The intent extras written by launch are the shared state: openCamera
 * copies them into the camera screen's arguments, and onBitmapReady forwards "autoRotate". The
 * activity is both the BitmapCallback the camera screen looks for and the ValidationCallback the
 * review screen looks for. So each photo is saved and reviewed, then either retaken through
 * onReset or returned through onValueChanged.
 */
package com.dranetor.app.ui.kyc

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.dranetor.app.R
import com.dranetor.app.api.Analytics
import com.dranetor.app.ui.BaseActivity
import com.dranetor.app.util.QrBitmapHelper
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar

class CameraActivity : BaseActivity(), com.otaliastudios.cameraview.BitmapCallback, ValidationCallback {
    companion object {
        /**
         * The extra keys written here must match the ones read in openCamera and onBitmapReady.
         */
        fun launch(
            fragment: Fragment,
            title: String,
            cameraFacing: com.otaliastudios.cameraview.controls.Facing = com.otaliastudios.cameraview.controls.Facing.BACK,
            subtitle: String = fragment.requireContext().getString(R.string.camera_subtitle),
            ratioX: Int = 1,
            ratioY: Int = 1,
            hideVisor: Boolean = false,
            autoRotate: Boolean = false,
        ) {
            val intent = Intent(fragment.context, CameraActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("subtitle", subtitle)
            // Facing is an enum, so it travels as a Serializable extra.
            intent.putExtra(
                "camera_side",
                cameraFacing
            )
            intent.putExtra("ratioX", ratioX)
            intent.putExtra("ratioY", ratioY)
            intent.putExtra("hideVisor", hideVisor)
            intent.putExtra("autoRotate", autoRotate)
            // Started from the fragment, so the result with request code 1 is delivered to that
            // fragment's onActivityResult.
            fragment.startActivityForResult(intent, 1)
        }
    }

    /**
     * Called by the review screen's OK button with the path onBitmapReady saved; the caller gets
     * it as "image_path" under result code 1.
     */
    override fun onValueChanged(fileName: String) {
        val returnIntent = Intent()
        returnIntent.putExtra("image_path", fileName)
        setResult(1, returnIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.nav_layout)
        extendUnderStatusBar()
        setLightStatusBar(false)
        (supportFragmentManager.findFragmentById(R.id.nav_view) as NavHostFragment).navController.setGraph(R.navigation.camera_flow)
        // The first camera screen is opened directly, so only a retake logs "photo_retaken".
        if (savedInstanceState == null) {
            // On recreation the restored navigation state already holds the current screen, so
            // navigating again would add a second camera screen.
            openCamera()
        }
    }

    /**
     * A null bitmap, passed when the camera screen cannot decode its bytes, only shows a toast and
     * leaves the camera screen open.
     */
    override fun onBitmapReady(bitmap: Bitmap?) {
        if (bitmap == null) {
            Toast.makeText(this, "Failed saving image", Toast.LENGTH_LONG).show()
            return
        }
        val path = QrBitmapHelper.saveTempBitmap(
            this,
            bitmap
        )
        Navigation.findNavController(this, R.id.nav_view).navigate(R.id.checkImageFragment, bundleOf("image" to path, "autoRotate" to intent.getBooleanExtra("autoRotate", false)))
    }

    /**
     * Maps the launch title to a "photo_type" by comparing it with string resources; for example,
     * a title equal to R.string.front_side logs "id_front". A title matching none of them logs
     * nothing but still reopens the camera.
     */
    override fun onReset() {
        val title = intent.getStringExtra("title")
        if (title == getString(R.string.back_side)) {
            Analytics.logEvent(
                "photo_retaken",
                bundleOf("photo_type" to "id_back")
            )
        } else if (title == getString(R.string.front_side)) {
            Analytics.logEvent(
                "photo_retaken",
                bundleOf("photo_type" to "id_front")
            )
        } else if (title == getString(R.string.photo_page)) {
            Analytics.logEvent(
                "photo_retaken",
                bundleOf("photo_type" to "passport_front")
            )
        } else if (title == getString(R.string.selfie_with_id) || title == getString(R.string.selfie_with_passport)) {
            Analytics.logEvent(
                "photo_retaken",
                bundleOf("photo_type" to "selfie")
            )
        }
        openCamera()
    }

    private fun openCamera() {
        Navigation.findNavController(this, R.id.nav_view).navigate(
            R.id.cameraFragment,
            bundleOf(
                "title" to intent.getStringExtra("title"),
                "subtitle" to intent.getStringExtra("subtitle"),
                "camera_side" to intent.getSerializableExtra("camera_side"),
                "ratioX" to intent.getIntExtra("ratioX", 1),
                "ratioY" to intent.getIntExtra("ratioY", 1),
                "hideVisor" to intent.getBooleanExtra("hideVisor", false)
            )
        )
    }
}
