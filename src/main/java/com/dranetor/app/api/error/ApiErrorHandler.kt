package com.dranetor.app.api.error

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import retrofit2.HttpException

import timber.log.Timber

/**
 * Returns null when there is no error body or it does not parse as ErrorResponse. Parse failures
 * are logged, never thrown.
 */
fun HttpException.errorResponse(): ErrorResponse? {
    var errorResponse: ErrorResponse? = null
    val errorBody = this.response()?.errorBody()
    if (errorBody != null) {
        try {
            val type = object : TypeToken<ErrorResponse>() {}.type
            // Read a copy of the buffered body so the original stream stays untouched
            errorResponse = Gson().fromJson(errorBody.source().buffer.clone().readString(Charsets.UTF_8), type)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
    return errorResponse
}
