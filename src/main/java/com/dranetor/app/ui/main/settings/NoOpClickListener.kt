/*
 * Shared listener that ignores clicks, replacing a stale listener on recycled rows that have no
 * action.
 */
package com.dranetor.app.ui.main.settings

import android.view.View

object NoOpClickListener : View.OnClickListener {
	override fun onClick(v: View?) {}
}
