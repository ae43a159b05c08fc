package com.dranetor.app.api.auth

/**
 * parts.first() is kept as GlobalStorage.keyPart and later sent as the X-GCR-PC header.
 */
data class LoginResponse(
    val token: String,
    val parts: List<String>
)
