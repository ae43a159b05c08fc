/*
 * Returns the localized how-to row title from string resources.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R

val HowToLabel = { context: Context ->
	context.getString(R.string.how_to)
}
