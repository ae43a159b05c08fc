/*
 * Full-screen maintenance screen that replaces the whole task. Its content is drawn under the
 * status bar, and the title is pushed down so the two don't overlap.
 */
package com.dranetor.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.extendUnderStatusBar

class MaintenaceModeActivity : BaseActivity() {

    companion object {
        fun start(context: Context?) {
            // A null context makes start return without doing anything.
            context ?: return
            Intent(context, MaintenaceModeActivity::class.java)
                .apply {
                    // NEW_TASK together with CLEAR_TASK finishes the activities already in the
                    // task, so this screen becomes the only one there and the user cannot go back
                    // into the app from it.
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }.also { intent -> context?.startActivity(intent) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance_mode)
        extendUnderStatusBar()

        // Add margin to title to avoid overlapping with status bar
        findViewById<TextView>(R.id.title_text)
            .apply {
                (layoutParams as ViewGroup.MarginLayoutParams).also { lp ->
                    lp.topMargin += getStatusBarHeight()
                }.let { lp -> layoutParams = lp }
            }
    }
}
