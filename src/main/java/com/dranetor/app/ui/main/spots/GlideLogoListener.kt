/*
 * Handles the result of loading one spot's logo with Glide. If the load fails, it logs the error,
 * shows the category icon in place of the logo and tells Glide the failure is handled. If the load
 * succeeds, Glide shows the image as usual.
 */
package com.dranetor.app.ui.main.spots

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dranetor.app.R
import com.dranetor.app.api.stores.Spot
import timber.log.Timber

internal class GlideLogoListener(
    private val view: View,
    private val spot: Spot
) : RequestListener<Drawable> {

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        Timber.e(e)

        view.findViewById<ImageView>(R.id.store_icon).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.store_logo).visibility = View.INVISIBLE

        view.findViewById<ImageView>(R.id.store_icon).setImageResource(
            spot.mainCategory?.getIcon() ?: R.drawable.transparent
        )

        // Returning true tells Glide this listener has handled the failure, so Glide does not
        // apply its own error handling to the target.
        return true
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // Returning false lets Glide put the drawable into the target itself.
        return false
    }
}
