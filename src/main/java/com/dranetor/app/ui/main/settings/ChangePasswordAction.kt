/*
 * Row action that opens ChangePasswordActivity from the given context.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context

val ChangePasswordAction = { context: Context ->
	ChangePasswordActivity.start(context)
}
