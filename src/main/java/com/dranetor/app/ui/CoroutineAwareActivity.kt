/*
 * Activity that serves as its own coroutine scope on the main thread, running launchSafe blocks
 * with error routing and replaying the last such block after re-authentication. Pausing cancels
 * all running children but keeps the scope usable for later launches.
 */
package com.dranetor.app.ui

import com.crashlytics.android.Crashlytics
import com.dranetor.app.api.error.ApiErrorHandler
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import timber.log.Timber

abstract class CoroutineAwareActivity : BaseActivity(), CoroutineScope {
    override fun onReAuthenticated() {
        // Run the last job started through launchSafe once more
        launch {
            try {
                // Replays the most recent launchSafe block; onLaunchFinished below runs right
                // after launching, not when the replay ends.
                lastJob()
            } catch (e: Exception) {
                if (e is CancellationException)
                    return@launch
                else
                    ApiErrorHandler.handleErrors(e, this@CoroutineAwareActivity)
            }
        }
        onLaunchFinished()
    }

    /**
     * A supervisor job, so one failed child does not cancel its siblings or the scope.
     */
    private val job: Job = SupervisorJob()
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        if (throwable is CancellationException) return@CoroutineExceptionHandler
        else {
            Timber.e(throwable)
            Crashlytics.logException(throwable)
        }
    }
    override val coroutineContext: CoroutineContext = Dispatchers.Main + exceptionHandler + job

    override fun onPause() {
        super.onPause()
        job.cancelChildren()
    }

    protected open val errorHandler: ((Exception) -> Unit)? = null

    private var lastJob: suspend () -> Unit = {}

    open fun onLaunchFinished() {}

    protected fun launchSafe(handler: suspend () -> Unit) = launch {
        // Stored before running, so a block that fails can still be replayed.
        lastJob = handler
        try {
            handler()
        } catch (e: CancellationException) {
            return@launch
        } catch (e: Exception) {
            if (errorHandler != null) errorHandler?.invoke(e)
            else ApiErrorHandler.handleErrors(e, this@CoroutineAwareActivity)
        }
        // Reached after success or a handled error, but not after cancellation.
        onLaunchFinished()
    }
}
