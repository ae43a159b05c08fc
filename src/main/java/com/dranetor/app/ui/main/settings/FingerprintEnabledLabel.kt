/*
 * Returns the fingerprint preference as "true" or "false", which toggle rows compare against
 * "true".
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.util.AppPrefs

val FingerprintEnabledLabel = { context: Context ->
	AppPrefs.fingerprintEnabled.toString()
}
