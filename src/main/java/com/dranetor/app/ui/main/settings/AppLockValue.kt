package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.util.AppSettings

/**
 * Shows AppSettings.email as the row value; the context is not used.
 */
val AppLockValue = { _: Context ->
	AppSettings.email
}
