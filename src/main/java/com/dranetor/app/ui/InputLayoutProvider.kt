/*
 * Gives callers text input layouts keyed by name, for lookup by key.
 */
package com.dranetor.app.ui

import com.google.android.material.textfield.TextInputLayout

interface InputLayoutProvider {
    fun getInputLayouts(): Map<String, TextInputLayout>
}
