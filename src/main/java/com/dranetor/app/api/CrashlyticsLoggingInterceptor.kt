/*
 * Writes each request's method and URL, then its response code, to Crashlytics as log lines. For a
 * response that is not successful, it also logs the body.
 */
package com.dranetor.app.api

import com.crashlytics.android.Crashlytics
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Интерцептор для логов запросов в Crashlytics
 */
class CrashlyticsLoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        Crashlytics.log("--> ${request.method} ${request.url}")

        val response = chain.proceed(request)

        Crashlytics.log("<-- ${response.code} ${request.url}")

        if (!response.isSuccessful) {
            // request(Long.MAX_VALUE) buffers the whole body. Reading a clone of the buffer leaves
            // the bytes in place, so the caller can still consume the body.
            val errorBody = response.body?.source()?.apply { request(Long.MAX_VALUE) }?.buffer?.clone()?.readString(Charsets.UTF_8)

            Crashlytics.log("Error body: $errorBody")
        }

        return response
    }
}
