/*
 * Configures Glide so that image downloads go through an OkHttp client. That client logs each
 * request at basic level and attaches the auth token only for the app's own API.
 * registerComponents swaps Glide's loader for GlideUrl to one built on this client. applyOptions
 * makes ARGB_8888 the default decode format. ApiTokenInterceptor checks each request URL against
 * ElipayApi.getApiUrl. Requests that match go to TokenAuthorizationInterceptor, and the rest pass
 * through untouched.
 */
package com.dranetor.app

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.TokenAuthorizationInterceptor
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.io.InputStream

@GlideModule
class ElipayGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)

        val loggingInterceptor = HttpLoggingInterceptor()
        val clientBuilder = OkHttpClient.Builder()

        loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
        clientBuilder.addInterceptor(loggingInterceptor)

        // Added after the logger, so the logger sees each request before the token interceptor
        // changes it.
        clientBuilder.addInterceptor(ApiTokenInterceptor(context))

        // replace, not append, so GlideUrl loads no longer use Glide's default network loader.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(clientBuilder.build()))
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // ARGB_8888 takes 4 bytes per pixel, twice as much as RGB_565.
        builder.setDefaultRequestOptions(
            RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)
        )
    }

    class ApiTokenInterceptor(private val context: Context) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // The token is added only when the URL has the API base URL's scheme, host and port and lies under its path.
            // Images from any other host are sent unchanged and without the token.
            val url = chain.request().url
            // Read on every request, so a changed API URL takes effect at once. If the URL fails
            // to parse, the result is null and every image goes out without the token.
            val apiUrl = ElipayApi.getApiUrl(context).toHttpUrlOrNull()
            return if (apiUrl != null && url.scheme == apiUrl.scheme && url.host == apiUrl.host &&
                url.port == apiUrl.port && url.encodedPath.startsWith(apiUrl.encodedPath)) {
                // A new token interceptor is made per matching request and given this same chain,
                // so it is the one that proceeds.
                TokenAuthorizationInterceptor().intercept(chain)
            } else {
                chain.proceed(chain.request())
            }
        }
    }
}
