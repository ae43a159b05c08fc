/*
 * Returns the localized e-mail row title from string resources.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R

val EmailLabel = { context: Context ->
	context.getString(R.string.email)
}
