/*
 * Callback an upload-failure screen uses to report a retry or a cancel.
 */
package com.dranetor.app.ui.loyalty.receipt

interface UploadFailedCallback {
    fun onRetry()
    fun onCancel()
}
