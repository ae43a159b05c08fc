/*
 * Receives either a text message or a failure whose throwable may be null.
 */
package com.dranetor.app.ui

interface ErrorCallback {
    fun onMessage(message: String)
    fun onFailure(throwable: Throwable?)
}
