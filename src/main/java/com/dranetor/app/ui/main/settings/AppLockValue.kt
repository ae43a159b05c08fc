package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.util.AppPrefs

/**
 * Shows AppPrefs.email as the row value; the context is not used.
 */
val AppLockValue = { _: Context ->
	AppPrefs.email
}
