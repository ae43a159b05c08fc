/*
 * Lets a host receive a single retry request with no arguments.
 */
package com.dranetor.app.ui.loyalty.answer

interface RetryCallback {
    fun onRetry()
}
