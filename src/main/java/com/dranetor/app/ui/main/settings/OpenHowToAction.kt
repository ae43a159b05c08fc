package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R
import com.dranetor.app.ui.WebViewActivity

/**
 * Opens the how_to_url string resource in WebViewActivity through its launcher.
 */
val OpenHowToAction = { context: Context ->
	WebViewActivity.launcher.open(context, R.string.how_to_url)
}
