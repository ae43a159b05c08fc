/*
 * Callback for the intro screen, used to dismiss the flow or open the camera.
 */
package com.dranetor.app.ui.loyalty.receipt

interface UploadIntroCallback {
    fun onCancel()
    fun navigateToCamera()
}
