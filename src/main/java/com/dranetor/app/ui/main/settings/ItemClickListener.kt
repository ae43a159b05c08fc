/*
 * Runs a text row's action on click; the adapter attaches it only when action is non-null, since
 * the non-null assertion would throw otherwise.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import android.view.View

class ItemClickListener(private val item: SettingItem, private val context: Context) : View.OnClickListener {
	override fun onClick(v: View) {
		item.action!!.invoke(context)
	}
}
