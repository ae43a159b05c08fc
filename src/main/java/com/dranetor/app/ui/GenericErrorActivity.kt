/*
 * Shows a fixed error screen whose OK button just closes it.
 */
package com.dranetor.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.dranetor.app.R

class GenericErrorActivity : BaseActivity() {
    companion object Launcher {
        fun start(context: Context) {
            val intent = Intent(context, GenericErrorActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK lets start be called with a non-activity context, such as the
            // application context, which Android otherwise rejects.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_generic_error)
        findViewById<Button>(R.id.ok_button).setOnClickListener {
            finish()
        }
    }
}
