/*
 * Shows a camera preview, decodes QR codes from its frames with ZXing, and hands each decoded text
 * to the nearest PasswordCallback found among the parent fragments, the activity or the context.
 * The frame processor decodes away from the main thread and posts the result back to it. The
 * processing flag is shared by both threads so frames are dropped while a decode is running. While
 * the fragment is resumed, a local "QrCodeError" broadcast fades an error text in and then out.
 */
package com.dranetor.app.ui

import android.animation.Animator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dranetor.app.R
import com.dranetor.app.util.QrBitmapHelper
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hide
import com.dranetor.app.util.registerLocalReceiver
import com.dranetor.app.util.show
import com.dranetor.app.util.unregisterLocalReceiver
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import timber.log.Timber

class QrCodeScannerFragment : BaseFragment() {

  /**
   * One reader is reused for every frame, and the processing flag keeps two decodes from using it
   * at once.
   */
  private val qrReader = QRCodeReader()

  /**
   * Set by the frame processor and cleared by a runnable posted to the main thread, so it is
   * volatile to stay visible to both threads.
   */
  @Volatile
  var processing = false

  override val layoutId: Int? = R.layout.fragment_qr_scan

  override fun onPause() {
    super.onPause()
    unregisterLocalReceiver(scanReceiver)
  }

  override fun onResume() {
    super.onResume()
    registerLocalReceiver("QrCodeError", scanReceiver)
  }

  /**
   * Fades error_price in over one second, then back out over one second once that animation ends.
   */
  private val scanReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // This runs only between onResume and onPause, while the receiver is registered, so a view
      // is present.
      requireView()
        .findViewById<TextView>(R.id.error_price)
        .animate()
        .alpha(1f)
        .setDuration(1000)
        .setListener(object : Animator.AnimatorListener {
          override fun onAnimationRepeat(animation: Animator) = Unit
          override fun onAnimationCancel(animation: Animator) = Unit
          override fun onAnimationStart(animation: Animator) = Unit
          override fun onAnimationEnd(animation: Animator) {
            // The nullable view is used because the fade-out starts a second later, when the view
            // may already be gone.
            view
              ?.findViewById<TextView>(R.id.error_price)?.apply { animate().alpha(0f).setDuration(1000) }
          }
        })
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    // Null when the fragment has no arguments, which leads to hideScanUi below. With arguments but
    // no key, it defaults to true.
    val showTag = arguments?.getBoolean("showTag", true)


    // The overlay bitmap needs the container's laid-out size. Removing the listener after the
    // first pass keeps the bitmap from being rebuilt on every later layout.
    view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        view.findViewById<ConstraintLayout>(R.id.main_container).let { container ->
          val bitmap = QrBitmapHelper.createQrOverlayBitmap(
            targetView = container,
            topOffset = activity?.getStatusBarHeight() ?: 0,
            showBadges = showTag
          )
          view.findViewById<ImageView>(R.id.cutout).setImageBitmap(bitmap)
          view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
      }
    })

    view.findViewById<TextView>(R.id.title).apply {
      text = arguments?.getString("title") ?: getString(R.string.scan_and_pay)
    }

    if (showTag == true) {
      showScanUi()
    } else {
      hideScanUi()
    }

    view.findViewById<TextView>(R.id.title).let {
      val tlp = it.layoutParams as ViewGroup.MarginLayoutParams
      tlp.topMargin += requireActivity().getStatusBarHeight()
      it.layoutParams = tlp
    }

    view.findViewById<ImageView>(R.id.flash_button).setOnClickListener {
      view.findViewById<CameraView>(R.id.camera_view).apply {
        // Torch turns off, and any other flash mode switches to torch.
        flash = when (flash) {
          Flash.TORCH -> Flash.OFF
          else -> Flash.TORCH
        }
      }
    }

    val cam = view.findViewById<CameraView>(R.id.camera_view)
    cam?.setLifecycleOwner(viewLifecycleOwner)
    cam?.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
    cam?.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
    cam?.setAudio(Audio.OFF)
    cam?.addFrameProcessor(object : FrameProcessor {
      override fun process(it: Frame) {
        // Drops frames while a decode runs and for 100 ms after it ends.
        if (processing) return


        try {
          processing = true
          val data: ByteArray = it.getData()

          // Uses the whole frame, with no crop offset and no horizontal flip.
          val source: LuminanceSource = PlanarYUVLuminanceSource(
            data,
            it.size.width,
            it.size.height,
            0,
            0,
            it.size.width,
            it.size.height,
            false
          )

          val bitmap = BinaryBitmap(HybridBinarizer(source))

          // Throws when no QR code is found, so the frame ends up logged in the catch below.
          val result: Result = qrReader.decode(bitmap)

          view.post {
            // Deliver the scanned text to the nearest listening parent fragment, else to the activity or context
            var parent = parentFragment
            // Moves up only while the candidate still has a parent fragment.
            while (parent !is PasswordCallback && parent?.parentFragment != null) {
              parent = parent?.parentFragment
            }
            (parent as? PasswordCallback
              ?: activity as? PasswordCallback
                ?: context as? PasswordCallback)
              ?.onPasswordSet(result.text)

          }
        } catch (e: Exception) {
          Timber.e(e)
        } finally {
          // Clears the flag even after a failure, so scanning resumes.
          cam.postDelayed({ processing = false }, 100)
        }
      }
    })

  }

  /**
   * These use requireView, so they may be called only while the fragment has a view.
   */
  fun showScanUi() {
    requireView().findViewById<ImageView>(R.id.scan_icon).show()
    requireView().findViewById<TextView>(R.id.qr_scan_text).show()
  }

  fun hideScanUi() {
    requireView().findViewById<ImageView>(R.id.scan_icon).hide()
    requireView().findViewById<TextView>(R.id.qr_scan_text).hide()
  }
}
