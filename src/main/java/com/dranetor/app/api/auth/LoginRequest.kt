package com.dranetor.app.api.auth

import com.google.gson.annotations.SerializedName

/**
 * Sent as the login body; the server keys the email as "username", as the login form's errors do.
 */
data class LoginRequest(
    @SerializedName("username")
    val email: String,
    val password: String
)
