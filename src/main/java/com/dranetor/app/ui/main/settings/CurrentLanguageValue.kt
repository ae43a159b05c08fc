/*
 * Shows the default locale's language name with its first letter capitalized; the context is not
 * used.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import java.util.Locale

val CurrentLanguageValue = { _: Context ->
	Locale.getDefault().displayLanguage
		.capitalize()
}
