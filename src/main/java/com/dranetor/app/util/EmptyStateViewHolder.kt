/*
 * Subclasses MainViewHolder with the given view and adds no members.
 */
package com.dranetor.app.util

import android.view.View
import com.dranetor.app.ui.main.MainViewHolder

class EmptyStateViewHolder(itemView: View) : MainViewHolder(itemView)
