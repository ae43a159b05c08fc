package com.dranetor.app.ui

import android.webkit.WebView
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchSmokeTest {
    @Test
    fun launches() {
        TestBackend.server
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val activity = controller.get()
        val web = activity.findViewById<WebView>(R.id.webview)
        shadowOf(web).webViewClient.onPageFinished(web, "about:blank")
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        println("NEXT: " + shadowOf(activity).nextStartedActivity)
    }
}
