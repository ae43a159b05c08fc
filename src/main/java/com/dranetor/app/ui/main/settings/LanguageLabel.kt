/*
 * Returns the localized language row title from string resources.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R

val LanguageLabel = { context: Context ->
	context.getString(R.string.language)
}
