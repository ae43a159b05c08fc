/*
 * Callback the uploading screen uses to report success or to send the flow to the failure screen.
 */
package com.dranetor.app.ui.loyalty.receipt

interface UploadResultCallback {
    fun onUploadSucceeded()
    fun navigateToFailed()
}
