/*
 * Screen with a verify button that sends the parent to its number input and a later button that
 * calls its showProgress. onViewCreated finds the parent PhoneVerificationView, shifts the title
 * below the status bar, hides the later button when the parent reports an invalid phone and then
 * attaches both click listeners. An id-to-view cache, cleared in onDestroyView, sits alongside.
 */
package com.dranetor.app.ui.phone_verification

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.util.getStatusBarHeight
import java.util.HashMap

class VerifyPhoneFragment : BaseFragment() {

    override val layoutId: Int = R.layout.fragment_verify_phone

    private var viewCache: HashMap<Int, View?>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Returns null when no view exists; found views are remembered until onDestroyView clears
     * them.
     */
    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also {
            viewCache = it
        }
        var cached = cache[id]
        if (cached == null) {
            val root = view ?: return null
            cached = root.findViewById<View>(id)
            cache[id] = cached
        }
        return cached
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val phoneVerificationView = findParent<PhoneVerificationView>()

        view.findViewById<TextView>(R.id.title).apply {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin += this@VerifyPhoneFragment.requireActivity().getStatusBarHeight()
            layoutParams = params
        }

        // Only an explicit false hides the button; a missing parent gives null, so the button
        // stays visible.
        if (phoneVerificationView?.isPhoneValid() == false) {
            findView<Button>(R.id.later_button).visibility = View.GONE
        }

        findView<com.dranetor.app.ui.components.Button>(R.id.verify_button).setOnClickListener(
            VerifyClickListener(phoneVerificationView)
        )
        findView<Button>(R.id.later_button).setOnClickListener(
            LaterClickListener(phoneVerificationView)
        )
    }
}
