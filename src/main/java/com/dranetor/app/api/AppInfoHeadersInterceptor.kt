/*
 * Builds a User-Agent string once, at construction, from the OS release and the screen's diagonal
 * and pixel size. It then sets that string and the default locale's language on every outgoing
 * request.
 */
package com.dranetor.app.api

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.dranetor.app.util.toFixed
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Интерцептор для добавления в заголовки запроса дополнительной информации
 * о версии приложения и устройстве
 */
class AppInfoHeadersInterceptor constructor(val context: Context) : Interceptor {

    private val userAgent: String

    init {
        var screenWidth: Int
        var screenHeight: Int
        val screenDeviagonal: Double
        val displayMetrics = DisplayMetrics()
        val windowManager = ContextCompat.getSystemService(context, WindowManager::class.java)
        windowManager?.also {
            it.defaultDisplay?.getMetrics(displayMetrics)
        }
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels

        // xdpi and ydpi are physical pixels per inch, so these give inches. For example, 1080x2340
        // at 400 dpi gives 2.7 and 5.85 inches, a diagonal of about 6.44.
        val widthInches = screenWidth.toDouble() / displayMetrics.xdpi
        val heightInches = screenHeight.toDouble() / displayMetrics.ydpi
        screenDeviagonal = sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))

        val screenSize = "${screenDeviagonal.toFixed(1)}\"; ${screenWidth}x${screenHeight}"

        // The result has the form Elipay/5.1.1.5101 (Android; release; diagonal"; 1080x2340).
        userAgent = "Elipay/5.1.1.5101 (Android; ${Build.VERSION.RELEASE}; $screenSize)"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val requestBuilder = original.newBuilder()
        // header() replaces any existing value with the same name instead of adding a second one.
        // language is the bare code, such as "en".
        requestBuilder.header("Accept-Language", Locale.getDefault().language)
        requestBuilder.header("User-Agent", userAgent)

        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
