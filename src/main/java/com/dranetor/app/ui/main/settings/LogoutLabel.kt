/*
 * Returns the localized logout button title from string resources.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R

val LogoutLabel = { context: Context ->
	context.getString(R.string.logout)
}
