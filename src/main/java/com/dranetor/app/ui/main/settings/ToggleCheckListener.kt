/*
 * Runs a toggle row's action on every switch change and ignores isChecked; the adapter detaches it
 * while binding.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import android.widget.CompoundButton

class ToggleCheckListener(private val item: SettingItem, private val context: Context) : CompoundButton.OnCheckedChangeListener {
	override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
		item.action?.invoke(context)
	}
}
