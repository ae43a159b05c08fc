package com.dranetor.app.ui.main.settings

import android.content.Context
import com.dranetor.app.R
import com.dranetor.app.ui.WebViewActivity

/**
 * Opens the faqs_url string resource in WebViewActivity.
 */
val OpenFaqsAction = { context: Context ->
	WebViewActivity.launch(context, R.string.faqs_url)
}
