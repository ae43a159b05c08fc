package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.ui.LogoutActivity

/**
 * Button action that starts LogoutActivity through its launcher with the bound context.
 */
val LogoutAction = { context: Context ->
	LogoutActivity.launcher.open(context)
}
