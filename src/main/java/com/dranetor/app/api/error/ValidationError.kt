/*
 * Pairs a validation failure reason with the fields it concerns.
 */
package com.dranetor.app.api.error

data class ValidationError(
    val fields: List<String>,
    val reason: String,
)
