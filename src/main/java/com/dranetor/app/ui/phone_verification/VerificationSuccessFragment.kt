/*
 * Screen that moves its title below the status bar and makes the close button call close on the
 * parent PhoneVerificationView through CloseClickListener. An id-to-view cache lives alongside and
 * is emptied when the view is destroyed.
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

class VerificationSuccessFragment : BaseFragment() {

    override val layoutId: Int = R.layout.fragment_verification_success

    private var viewCache: HashMap<Int, View?>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Returns null before the view exists; non-null lookups are kept so later calls skip
     * findViewById.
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

        // The parent may be null, in which case the button does nothing.
        findView<Button>(R.id.btn_close).setOnClickListener(
            CloseClickListener(phoneVerificationView)
        )

        view.findViewById<TextView>(R.id.title).apply {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            // The status bar height is added to the margin from the layout, so the title starts
            // below the bar.
            params.topMargin += this@VerificationSuccessFragment.requireActivity().getStatusBarHeight()
            layoutParams = params
        }

        super.onViewCreated(view, savedInstanceState)
    }
}
