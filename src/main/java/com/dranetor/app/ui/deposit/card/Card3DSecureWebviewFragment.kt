/*
 * Hosts the 3-D Secure card check in a full-screen WebView and reports its outcome to the card
 * flow. onViewCreated loads auth_url from the ThreeDSecureData argument, and the WebViewClient
 * watches each finished page. Reaching success_url calls showCaptureProcessing and reaching
 * fail_url calls showFailureScreen, each on the nearest CardFlowListener found among the parent
 * fragments, the activity or the context.
 */
package com.dranetor.app.ui.deposit.card

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.dranetor.app.api.deposit.ThreeDSecureData
import com.dranetor.app.ui.BaseFragment

class Card3DSecureWebviewFragment : BaseFragment() {
    override val layoutId: Int? = null

    /**
     * Assigned in onViewCreated before any URL is loaded, so onPageFinished can read it; without
     * the "3dSecureData" argument nothing loads at all.
     */
    private lateinit var threeDSecureData: ThreeDSecureData

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is built in code, which is why layoutId is null.
        return WebView(requireContext())
            .apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                settings.javaScriptEnabled = true
                // Pages are always fetched from the network rather than served from the cache.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.userAgentString =
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.86 Safari/537.36"
                webViewClient = ThreeDSecureWebViewClient()

            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as WebView).apply {
            arguments?.getParcelable<ThreeDSecureData>("3dSecureData")?.let { data ->
                threeDSecureData = data
                data.auth_url?.let { loadUrl(it) }
            }
        }
    }

    inner class ThreeDSecureWebViewClient : WebViewClient() {

        /**
         * Returning false lets the WebView itself follow every link and redirect, so a redirect to
         * success_url or fail_url loads here and reaches onPageFinished.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return false
        }

        override fun onPageFinished(view: WebView?, url: String?) {

            when {
                // Exact string match: a URL that differs in any character, such as an added query
                // string, matches neither branch and is passed on to the default handler.
                url == threeDSecureData.success_url -> {
                    // Walk up the parent fragments, falling back to the activity or the context
                    var fragment: Fragment? = parentFragment
                    var found: Any? = fragment
                    // Stops at the first ancestor fragment implementing CardFlowListener,
                    // otherwise tries the activity, then the context; if none matches, the call
                    // below is skipped.
                    while (found !is CardFlowListener) {
                        fragment = fragment?.parentFragment
                        found = fragment
                        if (found !is CardFlowListener && fragment?.parentFragment == null) {
                            found = activity as? CardFlowListener ?: context as? CardFlowListener
                            break
                        }
                    }
                    (found as? CardFlowListener)?.showCaptureProcessing()
                }

                url == threeDSecureData.fail_url -> {
                    // Walk up the parent fragments, falling back to the activity or the context
                    var fragment: Fragment? = parentFragment
                    var found: Any? = fragment
                    while (found !is CardFlowListener) {
                        fragment = fragment?.parentFragment
                        found = fragment
                        if (found !is CardFlowListener && fragment?.parentFragment == null) {
                            found = activity as? CardFlowListener ?: context as? CardFlowListener
                            break
                        }
                    }
                    (found as? CardFlowListener)?.showFailureScreen()
                }
                else -> super.onPageFinished(view, url)
            }
        }
    }
}
