/*
 * Returns the localized change-password row title for the given context.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R

val ChangePasswordLabel = { context: Context ->
	context.getString(R.string.change_password)
}
