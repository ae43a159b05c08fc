/*
 * Row action that opens LegalListActivity from the given context.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context

val OpenLegalNoticeAction = { context: Context ->
	LegalListActivity.start(context)
}
