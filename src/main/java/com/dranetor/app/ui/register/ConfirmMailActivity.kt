/*
 * Screen reached through `start`, which puts a string resource id under the extra "text".
 * `onCreate` shows that text on the button and falls back to the same default resource when the
 * extra is missing. The close button opens the device's mail app.
 */
package com.dranetor.app.ui.register

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.annotation.StringRes

import com.dranetor.app.R
import com.dranetor.app.ui.BaseActivity

class ConfirmMailActivity : BaseActivity() {
    companion object {
        /**
         * The `text` value must be a string resource id, because `onCreate` passes it to
         * `setText(Int)`.
         */
        fun start(context: Context, @StringRes text: Int = R.string.click_the_button_to_return_to_the_app) {
            context.startActivity(Intent(context, ConfirmMailActivity::class.java).apply {
                putExtra("text", text)
            })
        }
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_mail)
        val id = intent.getIntExtra("text", R.string.click_the_button_to_return_to_the_app)
        findViewById<TextView>(R.id.button_text).setText(id)
        findViewById<Button>(R.id.close_button).setOnClickListener {
            val launchIntent = Intent(Intent.ACTION_MAIN)
            // `ACTION_MAIN` with `CATEGORY_APP_EMAIL` asks for the mail app's main screen, not a
            // compose screen.
            launchIntent.addCategory(Intent.CATEGORY_APP_EMAIL)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Without a matching app, the tap does nothing; without this check, `startActivity`
            // would throw `ActivityNotFoundException`.
            if(launchIntent.resolveActivity(packageManager) != null) {
                startActivity(launchIntent)
            }
        }
    }
}
