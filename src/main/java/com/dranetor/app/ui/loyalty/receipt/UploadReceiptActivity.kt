/*
 * Hosts the receipt upload flow in a navigation graph inside main_view and receives every screen
 * callback of that flow. A camera bitmap is saved to a temp file, its name is kept in image, and
 * the photo is shown for checking. onValueChanged then opens the uploading screen with that name
 * and the launch payment id. Success finishes with a result, failure opens the failed screen, and
 * retry re-sends the stored image.
 */
package com.dranetor.app.ui.loyalty.receipt

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import com.dranetor.app.R
import com.dranetor.app.api.Analytics
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.kyc.ValidationCallback
import com.dranetor.app.ui.loyalty.Callback
import com.dranetor.app.util.QrBitmapHelper
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar

class UploadReceiptActivity : CoroutineAwareActivity(), UploadIntroCallback,
    com.otaliastudios.cameraview.BitmapCallback, ValidationCallback, UploadResultCallback, Callback, UploadFailedCallback {
    companion object {
        /**
         * Starts the flow for a result with request code 1. eli_earned is added only when earned
         * is non-null, and whether it is present later changes how back is handled.
         */
        fun launch(activity: Activity, paymentId: Int, earned: Double? = null, clearHistory: Boolean = false) {
            val intent = Intent(activity, UploadReceiptActivity::class.java)
            intent.putExtra("payment_id", paymentId)
            if (earned != null) {
                intent.putExtra("eli_earned", earned)
            }
            if (clearHistory) {
                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
            activity.startActivityForResult(intent, 1)
        }
    }
    private var returnOnBack = false
    /**
     * Holds the temp file name from the last photo. onRetry and showCheckImageFragment read it, so
     * calling either before onBitmapReady has stored a photo throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var image: String

    private fun showCheckImageFragment() {
        Navigation.findNavController(this, R.id.main_view)
            .navigate(R.id.checkImageFragment, bundleOf("image" to image))
    }

    override fun onCancel2() {
        // RESULT_CANCELED is 0, so this reports 1. That differs from plain onCancel, which reports
        // 0, and from onConfirm, which reports RESULT_FIRST_USER 1 + 1 = 2.
        setResult(Activity.RESULT_CANCELED + 1)
        finish()
    }

    override fun navigateToCamera() {
        Navigation.findNavController(this, R.id.main_view)
            .navigate(R.id.uploadCameraFragment)
    }

    override fun onConfirm() {
        setResult(Activity.RESULT_FIRST_USER + 1)
        finish()
    }

    override fun navigateToFailed() {
        Navigation.findNavController(this, R.id.main_view)
            .navigate(R.id.uploadFailedFragment)
    }

    override fun onCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onRetry() {
        // Re-uploads the same saved file rather than going back to the camera.
        onValueChanged(image)
    }

    override fun onValueChanged(fileName: String) {
        Navigation.findNavController(this, R.id.main_view)
            .navigate(R.id.uploadingImageFragment, bundleOf(
                "image" to fileName,
                "payment_id" to intent.getIntExtra("payment_id", -1)))
    }

    override fun onBackPressed() {
        if (returnOnBack) {
            setResult(Activity.RESULT_FIRST_USER + 1)
            finish()
        } else if (!intent.hasExtra("eli_earned")) {
            finish()
        } else if (!Navigation.findNavController(this, R.id.main_view).popBackStack()) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_receipt)
        extendUnderStatusBar()
        setLightStatusBar(false)

        // Runs only on a fresh start, so a recreated activity does not push another camera screen.
        if (savedInstanceState == null) {
            navigateToCamera()
        }
    }

    override fun onBitmapReady(photo: Bitmap?) {
        // A null bitmap is ignored and the current screen stays.
        if (photo == null) {
            return
        }

        image = QrBitmapHelper.saveTempBitmap(this, photo)
        showCheckImageFragment()
    }

    override fun onUploadSucceeded() {
        onCancel2()
    }

    override fun onReset() {
        Analytics.logEvent("photo_retaken", bundleOf(
            "photo_type" to "receipt"
        ))
        Navigation.findNavController(this, R.id.main_view).popBackStack()
    }
}
