/*
 * Returns the localized status e-mails row title from string resources.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R

val StatusEmailsLabel = { context: Context ->
	context.getString(R.string.status_emails)
}
