package com.dranetor.app.ui

import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.ResourceIds
import com.google.android.material.appbar.CollapsingToolbarLayout

abstract class BaseFragment : Fragment() {
    /*
    1) Views
    */

    @get:LayoutRes
    abstract val layoutId: Int?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The value is copied to a local so the null check smart-casts. A null layoutId falls back
        // to Fragment's own onCreateView.
        val viewId = layoutId
        return if (viewId != null)
            inflater.inflate(viewId, container, false)
        else
            super.onCreateView(inflater, container, savedInstanceState)
    }

    /*
    2) Resumption of various lifecycle tasks
    */

    private val resumeCallbacks2 = ArrayList<() -> Unit>()
    private val pauseCallbacks2 = ArrayList<() -> Unit>()

    override fun F0() {
        super.F0()
        // If N() returns null or has no toolbar layout, no typeface is applied.
        N()?.findViewById<CollapsingToolbarLayout>(ResourceIds.toolbar_layout)?.run {
            setExpandedTitleTypeface(ResourcesCompat.getFont(context, R.font.roboto_bold))
            setCollapsedTitleTypeface(ResourcesCompat.getFont(context, R.font.roboto_bold))
        }
    }

    override fun o0() {
        // Climb to the topmost parent fragment, then take the hosting BaseActivity
        var fragment: Fragment? = B()
        var host: Any? = fragment
        // Because host is never a Fragment, the loop ends only through break. A null start skips
        // straight to the g()/n() lookup. If neither result is a BaseActivity, host stays null and
        // the removals below do nothing.
        while (host !is BaseActivity) {
            fragment = fragment?.B()
            host = fragment
            if (fragment?.B() != null) continue
            host = g() as? BaseActivity ?: n() as? BaseActivity
            break
        }
        (host as BaseActivity?).let {
            // Removal matches the exact lambda instances held here. An equivalent but newly
            // created lambda would not be removed.
            resumeCallbacks2.forEach { f -> it?.resumeCallbacks?.remove(f) }
            pauseCallbacks2.forEach { f -> it?.pauseCallbacks?.remove(f) }
        }
        super.o0()
    }

    override fun q0() = super.q0()

    /*
    3) Activity for result mechanism servicing
    */

    private val activityRequestHandlers by lazy { SparseArray<(resultCode: Int, data: Intent?) -> Unit>() }

    open fun onReAuthenticated() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 5 answered with result 1: the user has authenticated again
        if (requestCode == 5 && resultCode == 1)
            onReAuthenticated()
        activityRequestHandlers[requestCode]?.invoke(resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
