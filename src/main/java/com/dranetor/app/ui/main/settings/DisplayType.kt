/*
 * Kinds of row a SettingItem can declare; TEXT is its default.
 */
package com.dranetor.app.ui.main.settings

enum class DisplayType {
    TEXT,
    TOGGLE,
    BUTTON
}
