package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.util.AppSettings

/**
 * Gives "true" or "false"; the toggle is checked only on "true".
 */
val FingerprintEnabledLabel = { context: Context ->
	AppSettings.fingerprintEnabled.toString()
}
