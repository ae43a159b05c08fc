/*
 * Groups settings under a heading given as a string resource id.
 */
package com.dranetor.app.ui.main.settings

import androidx.annotation.StringRes

data class SettingCategory(
    @StringRes
    val title: Int,
    val settings: List<SettingItem>
)
