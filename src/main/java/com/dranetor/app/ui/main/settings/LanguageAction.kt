/*
 * Row action that opens LanguagePickerActivity from the given context.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context

val LanguageAction = { context: Context ->
	LanguagePickerActivity.start(context)
}
