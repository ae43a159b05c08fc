/*
 * Shows a screen where the user can book a call. Its positive button fetches the user's profile
 * inside launchSafe. If a profile exists and its phone number is verified, the button opens the
 * booking page in WebViewActivity; otherwise it opens PhoneVerificationActivity. Other screens,
 * such as KycAccountRank, open this one through the companion start helper.
 */
package com.dranetor.app.ui.kycNew

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.WebViewActivity
import com.dranetor.app.ui.phone_verification.PhoneVerificationActivity

class BookCallActivity : CoroutineAwareActivity() {

    companion object {
        /**
         * A null context is allowed: the safe call means nothing is started.
         */
        fun start(context: Context?) {
            context?.startActivity(Intent(context, BookCallActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.book_a_call)

        findViewById<Button>(R.id.positive_button).setOnClickListener {
            launchSafe {
                val profileResponse = ElipayApi.profile.getProfile()
                val profile = profileResponse.profile
                // A missing profile is handled like an unverified phone, so the user is sent to
                // verification.
                if (profile != null && profile.phone_number_verified) {
                    WebViewActivity.launchWithUrl(this@BookCallActivity, "https://booking.example/")
                } else {
                    PhoneVerificationActivity.start(this@BookCallActivity, false)
                }
            }
        }

    }
}
