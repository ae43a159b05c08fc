/*
 * Returns the localized support row title from string resources.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R

val SupportLabel = { context: Context ->
	context.getString(R.string.support)
}
