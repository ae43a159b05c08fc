package com.dranetor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.dranetor.app.ui.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The run (not a test; README: `mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false`):
 * starts the backend stand-in and the app from its launcher, plays the host's part only (the splash
 * page finishing, the system starting each activity the app asks for), then prints the screen it
 * reaches and saves a PNG of it to app/target/run/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test
    fun run() {
        println("backend stand-in at " + TestBackend.server.apiUrl())
        var activity: Activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.webview)
        shadowOf(web).webViewClient.onPageFinished(web, "about:blank")
        while (true) {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, next).setup().visible().get()
        }
        val root = activity.window.decorView
        println("Screen: " + activity.javaClass.name)
        texts(root).forEach { println("  " + it) }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/run/screen.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved " + file.absolutePath)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
