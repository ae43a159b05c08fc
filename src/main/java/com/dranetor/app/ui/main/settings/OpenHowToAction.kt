package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R
import com.dranetor.app.ui.WebViewActivity

/**
 * Opens the how_to_url string resource in WebViewActivity.
 */
val OpenHowToAction = { context: Context ->
	WebViewActivity.launch(context, R.string.how_to_url)
}
