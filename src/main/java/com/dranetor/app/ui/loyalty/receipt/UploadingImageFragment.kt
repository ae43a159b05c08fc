/*
 * Uploads the receipt photo named in its arguments for the given payment, showing a preview and a
 * spinning loader, then reports the outcome to an UploadResultCallback. The preview load and the
 * upload both start in onViewCreated. Only the upload result drives navigation, through
 * onUploadSucceeded or navigateToFailed.
 */
package com.dranetor.app.ui.loyalty.receipt

import android.animation.ObjectAnimator
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dranetor.app.GlideApp
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.util.QrBitmapHelper
import com.dranetor.app.util.getStatusBarHeight
import kotlinx.android.synthetic.main.fragment_uploading_image.*
import kotlinx.android.synthetic.main.fragment_uploading_image.view.*
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class UploadingImageFragment: CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_uploading_image

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.title.apply {
            val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
            // Moves the title down by the status bar height so it clears the status bar area.
            layoutParams.topMargin += requireActivity().getStatusBarHeight()
            setLayoutParams(layoutParams)
        }

        // Makes one full turn every 1000 ms at a constant speed and repeats without end.
        ObjectAnimator
            .ofFloat(loading_spinner, "rotation", 0f, 360f).apply {
            interpolator = LinearInterpolator()
            duration = 1000
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            start()
        }

        // Both arguments are required. A missing arguments bundle fails here with a
        // NullPointerException, while a missing payment_id key reads as 0 from Bundle.getInt.
        val imageName = arguments?.getString("image")!!
        val imageFile = QrBitmapHelper.getTempFile(requireContext(), imageName)
        val paymentId = arguments?.getInt("payment_id")!!

        GlideApp.with(this)
            .load(imageFile)
            .fitCenter()
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean): Boolean {
                    // Returning false lets Glide still place the drawable into the view; the
                    // button is redrawn once the preview is ready.
                    copy_info_button.invalidate()
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean): Boolean {
                    // Returning false leaves failure handling to Glide, and the upload below goes
                    // ahead regardless.
                    return false
                }
            })
            .into(image)

        val imageBody = imageFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val imageData = MultipartBody.Part.createFormData("bill_photo", "receipt.jpeg", imageBody)

        var parent = this.findParent<UploadResultCallback>()
        if (parent == null) {
            parent = this.activity as? UploadResultCallback ?: this.context as? UploadResultCallback
        }
        // The receiver is resolved once before the coroutine starts, trying findParent, then the
        // activity, then the context. It is copied to a val so the coroutine captures a fixed
        // reference.
        val callback = parent

        launch {
            try {
                ElipayApi.loyalty.sendPhoto(paymentId, imageData)
                callback?.onUploadSucceeded()
            } catch (ex: Exception) {
                callback?.navigateToFailed()
            }
        }
    }
}
