/*
 * Reads and writes single values in the private SharedPreferences file named "data". Each put
 * opens its own editor, which the core-ktx edit extension applies without waiting, as commit
 * defaults to false.
 */
package com.dranetor.app.util

import android.content.Context
import androidx.core.content.edit

object PrefsStore {

    fun getBoolean(context: Context, key: String, default: Boolean = false) = context.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean(key, default)
    /**
     * A missing key gives null.
     */
    fun getString(context: Context, key: String): String? = context.getSharedPreferences("data", Context.MODE_PRIVATE).getString(key, null)

    fun putBoolean(context: Context, key: String, value: Boolean) {
        context.getSharedPreferences("data", Context.MODE_PRIVATE).edit {
            putBoolean(key, value)
        }
    }

    fun putString(context: Context, key: String, value: String?) {
        context.getSharedPreferences("data", Context.MODE_PRIVATE).edit {
            putString(key, value)
        }
    }
}
