/*
 * Fragment base that inflates an optional layout, restyles a collapsing toolbar title on resume,
 * finds parents by type, and forwards activity results to a re-authentication hook and per-request
 * handlers. On destroy it finds the hosting BaseActivity and removes its own callbacks from that
 * activity's shared resume and pause lists.
 */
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
import com.google.android.material.appbar.CollapsingToolbarLayout

abstract class BaseFragment : Fragment() {
    /*
    1) Views
    */

    @get:LayoutRes
    abstract val layoutId: Int?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Copied to a local so the open property is read once and can be smart-cast; null falls
        // back to Fragment's default view.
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

    override fun onResume() {
        super.onResume()
        view?.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)?.run {
            // Inside run, context resolves to the toolbar layout's own context.
            setExpandedTitleTypeface(ResourcesCompat.getFont(context, R.font.roboto_bold))
            setCollapsedTitleTypeface(ResourcesCompat.getFont(context, R.font.roboto_bold))
        }
    }

    override fun onDestroy() {
        // Climb to the topmost parent fragment, then take the hosting BaseActivity
        var fragment: Fragment? = parentFragment
        var host: Any? = fragment
        // The loop leaves only through break, after reaching a fragment without a parent, so host
        // ends as the activity or context cast to BaseActivity. With one parent A, whose parent is
        // null, the first pass moves to null and takes the activity.
        while (host !is BaseActivity) {
            fragment = fragment?.parentFragment
            host = fragment
            if (fragment?.parentFragment != null) continue
            host = activity as? BaseActivity ?: context as? BaseActivity
            break
        }
        (host as BaseActivity?).let {
            resumeCallbacks2.forEach { f -> it?.resumeCallbacks?.remove(f) }
            pauseCallbacks2.forEach { f -> it?.pauseCallbacks?.remove(f) }
        }
        super.onDestroy()
    }

    open fun releaseViews() {}

    fun <T : View> findView(id: Int): T = requireView().findViewById(id)

    /**
     * The nearest parent fragment, then the activity, then the context that implements T.
     */
    inline fun <reified T> findParent(): T? {
        // Fragments are checked nearest first, so if both an inner and an outer parent implement
        // T, the inner one wins.
        var fragment = parentFragment
        while (fragment != null) {
            if (fragment is T) return fragment
            fragment = fragment.parentFragment
        }
        return activity as? T ?: context as? T
    }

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
