/*
 * Runs a button row's action with the bound context; a null action makes clicks do nothing.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import android.view.View

class ButtonClickListener(private val item: SettingItem, private val context: Context) : View.OnClickListener {
	override fun onClick(v: View) {
		item.action?.invoke(context)
	}
}
