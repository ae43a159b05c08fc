/*
 * Describes one settings row with Context functions, evaluated on each call; only title is
 * required, and show defaults to true.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context

data class SettingItem(
    val title: (Context) -> String,
    val icon: ((Context) -> Int)? = null,
    val value: ((Context) -> String)? = null,
    val displayType: DisplayType = DisplayType.TEXT,
    val action: ((Context) -> Unit)? = null,
    val show: (Context) -> Boolean = { true }
)
