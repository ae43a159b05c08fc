/*
 * Holds the single DiffUtil callback that the paged spot adapter uses. Rows are matched by spot id
 * and redrawn when any field differs.
 */
package com.dranetor.app.ui.main.spots

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil
import com.dranetor.app.api.stores.Spot

object SpotDiffUtil {
    private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Spot>() {
        // Content equality relies on Spot's own equals, so the lint warning is suppressed.
        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: Spot, newItem: Spot): Boolean {
            return oldItem == newItem
        }

        override fun areItemsTheSame(oldItem: Spot, newItem: Spot): Boolean {
            return oldItem.id == newItem.id
        }
    }

    fun getDiffCallback(): DiffUtil.ItemCallback<Spot> {
        return DIFF_CALLBACK
    }
}
