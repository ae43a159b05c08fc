package com.dranetor.app.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the session token as "Authorization: Token <token>" when one is held.
 */
class TokenAuthorizationInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = GlobalStorage.token ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Token $token").build())
    }
}
