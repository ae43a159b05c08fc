/*
 * A plain RecyclerView holder that only wraps an item view and is open for subclassing.
 */
package com.dranetor.app.ui.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class MainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
