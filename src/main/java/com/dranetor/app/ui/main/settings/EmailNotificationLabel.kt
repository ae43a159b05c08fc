/*
 * Returns the localized e-mail notification row title from string resources.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R

val EmailNotificationLabel = { context: Context ->
	context.getString(R.string.email_notification)
}
