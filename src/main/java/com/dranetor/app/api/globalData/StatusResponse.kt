/*
 * Wraps a single status string, for a response body made of just that field.
 */
package com.dranetor.app.api.globalData

data class StatusResponse(
    val status: String
)
