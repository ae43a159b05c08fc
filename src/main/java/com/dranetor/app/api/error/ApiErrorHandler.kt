package com.dranetor.app.api.error

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.dranetor.app.ui.GenericErrorActivity
import com.dranetor.app.ui.InputLayoutProvider
import com.dranetor.app.ui.LoginActivity
import com.dranetor.app.ui.MaintenaceModeActivity
import com.dranetor.app.ui.MigrationPopupActivity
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

/**
 * The shared error screen logic for failed requests of an activity, fragment or dialog (host).
 */
object ApiErrorHandler {
    /**
     * 401/403 asks for a new login (request 5, so the host's onReAuthenticated replays its job).
     * Errors for fields the host shows (InputLayoutProvider) go onto those fields. A deprecated app
     * version opens the migration popup, 503 the maintenance screen, anything else the generic
     * error screen.
     */
    fun handleErrors(e: Exception, host: Any) {
        Timber.e(e)
        val context: Context? = if (host is Fragment) host.context else host as? Context
        if (e is HttpException) {
            if (e.code() == 401 || e.code() == 403) {
                if (host is Fragment) LoginActivity.startFromFragment(host, true)
                else if (host is Activity) handleTokenExpired(host)
                return
            }
            val error = e.errorResponse()
            if (error != null && host is InputLayoutProvider) {
                val layouts = host.getInputLayouts()
                val fieldErrors = getValidationError(error).filter { it.fields.any { field -> field in layouts } }
                if (fieldErrors.isNotEmpty()) {
                    fieldErrors.forEach { err -> err.fields.forEach { layouts[it]?.error = err.reason } }
                    return
                }
            }
            if (error?.type == ApiErrorType.DEPRECATED_APP_VERSION) return MigrationPopupActivity.start(context)
            if (e.code() == 503) return MaintenaceModeActivity.start(context)
        }
        context?.let { GenericErrorActivity.start(it) }
    }

    /**
     * Each error names its field in namespace; fields sharing one message share one entry.
     */
    fun getValidationError(err: ErrorResponse): List<ValidationError> =
        err.errors.orEmpty().groupBy { it.message }.map { (reason, errors) -> ValidationError(errors.map { it.namespace }, reason) }

    fun handleTokenExpired(activity: Activity) {
        LoginActivity.start(activity, reauth = true)
    }
}
