/*
 * Shows one image on its own screen, loaded by Glide from the URL string passed as the "image_url"
 * extra. Callers open it through Launcher.start, which builds the intent with that extra. The
 * layout extends under the status bar, so the title and the close icon each get the status bar
 * height added to their top margin. Tapping the close icon finishes the activity.
 */
package com.dranetor.app.ui.loyalty.receipt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.view.ViewGroup
import com.dranetor.app.GlideApp
import com.dranetor.app.R
import com.dranetor.app.ui.BaseActivity
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar

class ImageViewActivity : BaseActivity() {

    //region Life Cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_view)

        // Immersive layout
        extendUnderStatusBar()
        setLightStatusBar(false)

        // Add margin to title according to status bar's height
        findViewById<TextView>(R.id.title_text).apply {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            // The qualified this is needed because inside apply, plain this refers to the
            // TextView.
            params.topMargin += this@ImageViewActivity.getStatusBarHeight()
            layoutParams = params
        }

        // Add margin to close icon according to status bar's height
        findViewById<ImageView>(R.id.close_icon).apply {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin += this@ImageViewActivity.getStatusBarHeight()
            layoutParams = params
        }

        // Close Screen
        findViewById<ImageView>(R.id.close_icon).setOnClickListener {
            finish()
        }

        GlideApp.with(this).load(intent.getStringExtra("image_url"))
            .into(findViewById<ImageView>(R.id.image_view))
    }

    //endregion

    companion object Launcher {
        fun start(context: Context, imageUrl: String) {
            val intent = Intent(context, ImageViewActivity::class.java)
            // This key must match the one read in onCreate.
            intent.putExtra("image_url", imageUrl)
            context.startActivity(intent)
        }
    }
}
