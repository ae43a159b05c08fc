/*
 * Shows a full-screen dialog with a transparent status bar whose button text, icon and optional
 * spinning icon come from the caller's Bundle. Two overlay views are placed behind the layout's
 * own content. The first overlay is handed the parent dialog's decor view when there is a parent
 * dialog, and the second is handed none. Unless the Bundle sets "autoDismiss" to false, the dialog
 * closes itself three seconds after creation.
 */
package com.dranetor.app.ui.main.rewards

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dranetor.app.R

class BlurDialog(context: Context, private val parentDialog: Dialog?, private val arguments: Bundle) : Dialog(context, R.style.AppTheme_TransparentStatusDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.dialog_copy_fullscreen)


        findViewById<TextView>(R.id.button_text).text = arguments.getString("button_text")
        findViewById<ImageView>(R.id.button_drawable).setImageResource(arguments.getInt("button_drawable"))

        // A missing "rotate" key reads as false, so the icon spins only when asked; it turns once
        // every 3000 ms at constant speed and never stops.
        if (arguments.getBoolean("rotate")) {
            ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.button_drawable), "rotation", 0f, 360f).apply {
                duration = 3000
                repeatCount = ObjectAnimator.INFINITE
                interpolator = LinearInterpolator()
                start()
            }
        }

        // Both overlays go in at index 0, beneath every existing child; the second insert pushes
        // the first to index 1, so the overlay without a decor view ends up at the very bottom.
        findViewById<ConstraintLayout>(R.id.main_container).also { constraintLayout ->
            constraintLayout.addView(DecorViewOverlay(context, null, parentDialog?.window?.decorView).apply {
                id = View.generateViewId()
                setBlurRadius(15f)
                setDownsampleFactor(1f)
                setOverlayColor(Color.parseColor("#D9140F26"))
            }, 0)

            constraintLayout.addView(DecorViewOverlay(context, null, null).apply {
                id = View.generateViewId()
                setBlurRadius(15f)
                setDownsampleFactor(1f)
                setOverlayColor(Color.parseColor("#D9000000"))
            }, 0)
        }

        // These two flags let the layout extend under the status bar.
        window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN


        // The default is true, so a Bundle without this key still closes after 3000 ms.
        if (arguments.getBoolean("autoDismiss", true)) {
            Handler().postDelayed({
                dismiss()
            }, 3000)
        }
    }

}
