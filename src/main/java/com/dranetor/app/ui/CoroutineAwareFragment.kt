/*
 * Base fragment that runs work in a main-thread coroutine scope, cancelled in onDestroy.
 * launchSafe stores its block so onReAuthenticated can run it again after re-authentication.
 * Exceptions from launchSafe go to the overridable errorHandler if one is set, otherwise to
 * ApiErrorHandler. Uncaught throwables reach the logging handler.
 */
package com.dranetor.app.ui

import androidx.annotation.CallSuper
import com.crashlytics.android.Crashlytics
import com.dranetor.app.api.error.ApiErrorHandler
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

abstract class CoroutineAwareFragment: BaseFragment(), CoroutineScope {
    private var lastJob: suspend () -> Unit = {}
    private val job = Job()
    private val exceptionHandler = LoggingExceptionHandler(CoroutineExceptionHandler)
    override val coroutineContext = Dispatchers.Main + exceptionHandler + job
    /**
     * Null by default; when a subclass sets it, launchSafe failures skip ApiErrorHandler entirely.
     */
    protected open val errorHandler: ((Exception) -> Unit)? = null

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the parent job stops every child coroutine, and new launches are cancelled at
        // once.
        job.cancel()
    }

    override fun onReAuthenticated() {
        launch {
            try {
                lastJob()
            } catch (e: CancellationException) {
                return@launch // This will cancel jobs when the fragment is destroyed
            } catch (e: Exception) {
                // The replay path always uses ApiErrorHandler and ignores errorHandler.
                ApiErrorHandler.handleErrors(e, this@CoroutineAwareFragment)
            }

            onCoroutineFinished()
        }
    }

    /**
     * Launch the passed block in this fragment's failure resistant coroutine scope.
     * This will discard CancellationExceptions.
     */
    protected fun launchSafe(handler: suspend () -> Unit) = launch {
        // Set as the coroutine starts, so the newest block is what onReAuthenticated repeats.
        lastJob = handler
        try {
            handler()
        } catch (e: CancellationException) {
            return@launch // This will cancel jobs when the fragment is destroyed
        } catch (e: Exception) {
            // invoke returns Unit rather than null, so the elvis fallback runs only when
            // errorHandler is null.
            errorHandler?.invoke(e) ?: ApiErrorHandler.handleErrors(e, this@CoroutineAwareFragment)
        }

        onCoroutineFinished()
    }

    /**
     * Overridable method to perform operations after our
     * coroutine completed.
     */
    open fun onCoroutineFinished() {}

    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
        releaseViews()
    }

    /**
     * Registered under CoroutineExceptionHandler's key; it logs throwables not caught above to
     * Timber and Crashlytics.
     */
    class LoggingExceptionHandler(key: CoroutineContext.Key<*>): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception)
            Crashlytics.logException(exception)
        }
    }
}
