/*
 * Callbacks from the capture step to show processing or failure.
 */
package com.dranetor.app.ui.deposit.card

interface CardFlowListener {
    fun showCaptureProcessing()

    fun showFailureScreen()
}
