/*
 * Returns the localized FAQs row title from string resources.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R

val FaqsLabel = { context: Context ->
	context.getString(R.string.faqs)
}
