package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.ui.LogoutActivity

/**
 * Button action that starts LogoutActivity with the bound context.
 */
val LogoutAction = { context: Context ->
	LogoutActivity.start(context)
}
