/*
 * Returns the localized push notifications row title from string resources.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R

val PushNotificationsLabel = { context: Context ->
	context.getString(R.string.push_notifications)
}
