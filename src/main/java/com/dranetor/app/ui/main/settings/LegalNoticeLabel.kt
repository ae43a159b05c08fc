/*
 * Returns the localized legal notice row title from string resources.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R

val LegalNoticeLabel = { context: Context ->
	context.getString(R.string.legal_notice)
}
