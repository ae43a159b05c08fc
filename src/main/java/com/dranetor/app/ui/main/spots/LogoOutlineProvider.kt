/*
 * Gives the logo view a circular outline whose diameter is the logo's width.
 */
package com.dranetor.app.ui.main.spots

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import com.dranetor.app.R

internal class LogoOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val size = view.findViewById<ImageView>(R.id.store_logo).width
        // A 48 px wide logo gives a 48×48 rect with corner radius 24, which is a circle.
        outline.setRoundRect(0, 0, size, size, size.toFloat() / 2.0f)
    }
}
