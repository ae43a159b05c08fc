/*
 * Base activity that applies the app locale, recreates itself when the stored language changes,
 * and saves or restores fields through BundleFieldHelper. Subclasses get a lazily built Glide
 * request manager and a table of result handlers keyed by request code. The onStart, onStop and
 * onDestroy events reach Glide only once something has used it. The window is marked secure on
 * pause and cleared on resume, which keeps content out of screenshots and task previews while it
 * is not in the foreground.
 */
package com.dranetor.app.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.dranetor.app.GlideApp
import com.dranetor.app.GlideRequests
import com.dranetor.app.R
import com.dranetor.app.util.BundleFieldHelper
import com.dranetor.app.util.LocaleUtil
import com.dranetor.app.util.isLazyInitialized
import com.google.android.material.appbar.CollapsingToolbarLayout

abstract class BaseActivity : AppCompatActivity() {
    /*
    1) Activity scoped Glide
    */

    val glide: GlideRequests by lazy { GlideApp.with(this) }

    /*
    2) Activity for result mechanism servicing
    */

    private val activityRequestHandlers by lazy { SparseArray<(resultCode: Int, data: Intent?) -> Unit>() }

    /**
     * Stores the handler under its request code, replacing any earlier one; onActivityResult later
     * calls it with the result code and data.
     */
    protected fun registerActivityResultHandler(requestCode: Int, handler: (resultCode: Int, data: Intent?) -> Unit) =
        activityRequestHandlers.put(requestCode, handler)

    /*
    3) Language update and integrity
    */

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // Takes the base context's whole configuration but keeps the requested uiMode, so an
        // override such as night mode does not replace the settings established in
        // attachBaseContext.
        if (overrideConfiguration != null) {
            val uiMode = overrideConfiguration.uiMode
            overrideConfiguration.setTo(baseContext.resources.configuration)
            overrideConfiguration.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(LocaleUtil.wrapContext(newBase))

    private var appliedLanguage = com.dranetor.app.util.AppPrefs.language
    open fun onReAuthenticated() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null)
            BundleFieldHelper.restoreFields(this, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A language changed elsewhere while this screen was in the background triggers recreate,
        // so resources reload in the new locale.
        if (appliedLanguage != com.dranetor.app.util.AppPrefs.language)
            recreate()
        appliedLanguage = com.dranetor.app.util.AppPrefs.language

        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)?.run {
            setExpandedTitleTypeface(ResourcesCompat.getFont(this@BaseActivity, R.font.roboto_bold))
            setCollapsedTitleTypeface(ResourcesCompat.getFont(this@BaseActivity, R.font.roboto_bold))
        }
    }

    override fun onPause() {
        super.onPause()
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onStart() {
        super.onStart()
        // Checking isLazyInitialized avoids building a Glide request manager only to forward a
        // lifecycle event.
        if (::glide.isLazyInitialized)
            glide.onStart()
    }

    override fun onStop() {
        if (::glide.isLazyInitialized)
            glide.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (::glide.isLazyInitialized)
            glide.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        BundleFieldHelper.saveFields(this, outState)
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        // Goes to the declared parent activity when there is one; the screen finishes either way.
        if (parentActivityIntent != null)
            startActivity(parentActivityIntent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 5 answered with result 1: the user has authenticated again
        if (requestCode == 5 && resultCode == 1)
            onReAuthenticated()
        // A registered handler runs after the re-authentication hook and before the superclass.
        activityRequestHandlers[requestCode]?.invoke(resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /*
    4) Resumption of various lifecycle tasks
    */

    val resumeCallbacks = ArrayList<() -> Unit>()
    val pauseCallbacks = ArrayList<() -> Unit>()
}
