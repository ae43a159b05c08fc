/*
 * Supplies one shared Executor that posts each runnable to the main looper's queue, so the work
 * runs later on the UI thread.
 */
package com.dranetor.app.ui.main.spots

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object MainExecutorProvider {
    private object MainThreadExecutor : Executor {
        override fun execute(runnable: Runnable) {
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }

    val mainExecutor: Executor = MainThreadExecutor
}
