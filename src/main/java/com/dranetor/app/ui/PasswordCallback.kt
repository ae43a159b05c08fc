/*
 * Single-method contract for passing a chosen password string on.
 */
package com.dranetor.app.ui

interface PasswordCallback {
    fun onPasswordSet(password: String)
}
