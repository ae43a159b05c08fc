/*
 * Lets a host react when an answer is confirmed or dismissed.
 */
package com.dranetor.app.ui.loyalty.answer

interface AnswerCallback {
    fun onAnswerConfirmed()

    fun onDismissed()
}
