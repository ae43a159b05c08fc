/*
 * Migration notice that replaces the whole task with itself. Its layout extends under the status
 * bar, and the title's top margin is increased by the status bar height.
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

class MigrationPopupActivity : BaseActivity() {

    companion object {
        fun start(context: Context?) {
            context ?: return
            Intent(context, MigrationPopupActivity::class.java)
                .apply {
                    // CLEAR_TASK with NEW_TASK removes the existing activities from the task, so
                    // this popup starts as its only activity.
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }.also { intent -> context?.startActivity(intent) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_migration_popup)
        extendUnderStatusBar()

        // The status bar height is added to the margin already set in the layout, for example 16px
        // plus a 24px bar gives 40px, and then the params are assigned back so the change takes
        // effect.
        findViewById<TextView>(R.id.title_text)
            .apply {
                (layoutParams as ViewGroup.MarginLayoutParams).also { lp ->
                    lp.topMargin += getStatusBarHeight()
                }.let { lp -> layoutParams = lp }
            }
    }
}
