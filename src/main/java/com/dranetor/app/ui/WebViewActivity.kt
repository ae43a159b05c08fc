/*
 * Full-screen activity that shows the page given in its "url" extra in a WebView with JavaScript
 * on and the cache bypassed. Back first walks the WebView's history. The client hands mailto
 * links, and links that leave the in-app pages, to other apps through intents. The Launcher
 * companion builds the starting intent from a URL or a string resource.
 */
package com.dranetor.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.StringRes

class WebViewActivity : BaseActivity() {

    /**
     * Assigned in onCreate; onBackPressed depends on it being set.
     */
    lateinit var webView: WebView

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.webViewClient = MailAwareWebViewClient()
        setContentView(webView)

        // Expects the "url" extra that launchWithUrl puts in.
        val url = intent.getStringExtra("url")
        webView.loadUrl(url)
    }

    inner class MailAwareWebViewClient : WebViewClient() {
        private fun buildEmailIntent(to: String?, subject: String?, body: String?, cc: String?): Intent {
            return Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
                putExtra(Intent.EXTRA_TEXT, body)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                // CC is added only when the mailto link has one.
                putExtra(Intent.EXTRA_CC, cc?.let { arrayOf(it) })
                // The rfc822 type limits the chooser to email apps.
                type = "message/rfc822"
            }
        }

        /**
         * Returning true stops the WebView from loading the URL itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val intentUrl = intent.getStringExtra("url") ?: ""
            // Order matters: on an in-app page, a mailto link also matches the first case and
            // opens through ACTION_VIEW.
            return when {
                // Links leaving the in-app pages open in an external browser
                !url.contains("walletapp.example/app/") && intentUrl.contains("walletapp.example/app/") -> {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    true
                }
                url.startsWith("mailto:") -> {
                    val urlMailTo = MailTo.parse(url)
                    val emailIntent = buildEmailIntent(urlMailTo.to, urlMailTo.subject, urlMailTo.body, urlMailTo.cc)
                    startActivity(emailIntent)
                    true
                }
                else -> false
            }
        }
    }

    companion object Launcher {
        /**
         * Resolves the string resource to the URL to open.
         */
        fun launch(context: Context, @StringRes urlResourceId: Int) {
            launchWithUrl(context, context.getString(urlResourceId))
        }

        fun launchWithUrl(context: Context, url: String) {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra("url", url)
            }
            context.startActivity(intent)
        }
    }
}
