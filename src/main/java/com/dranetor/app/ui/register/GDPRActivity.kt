/*
 * Consent screen shown before registration. The newsletter switch updates `newsletterChecked`. The
 * next button logs "gdpr_accepted", opens `RegisterActivity` with that flag, and closes this
 * screen. The policy link opens the privacy policy URL resource in `WebViewActivity`. Back simply
 * finishes the activity.
 */
package com.dranetor.app.ui.register

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.dranetor.app.R
import com.dranetor.app.api.Analytics
import com.dranetor.app.ui.BaseActivity
import com.dranetor.app.ui.WebViewActivity
import com.dranetor.app.util.enable

class GDPRActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, GDPRActivity::class.java))
        }
    }
    /**
     * Starts false, so the newsletter counts as declined unless the switch is turned on.
     */
    private var newsletterChecked = false

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gdpr)
        val nextButton = findViewById<Button>(R.id.next_button)
        nextButton.enable()
        findViewById<SwitchCompat>(R.id.newsletter_switch)
            .setOnCheckedChangeListener { _,checked ->
                newsletterChecked = checked
            }
        findViewById<Button>(R.id.next_button).setOnClickListener {
            Analytics.logEvent("gdpr_accepted")
            // Passes the switch state as it is at the moment of the tap.
            RegisterActivity.start(this, newsletterChecked)
            // Finishing here takes this screen off the back stack, so Back from registration does
            // not return to it.
            finish()
        }

        findViewById<TextView>(R.id.gdpr_link).setOnClickListener {
            WebViewActivity.launch(this, R.string.privacy_policy_url)
        }
    }
}
