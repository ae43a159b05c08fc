/*
 * Returns the localized touch_id row title from string resources.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R

val TouchIdLabel = { context: Context ->
	context.getString(R.string.touch_id)
}
