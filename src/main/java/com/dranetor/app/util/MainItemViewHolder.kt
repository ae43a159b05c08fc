/*
 * Declares MainItemViewHolder, a MainViewHolder subclass that adds nothing beyond its constructor.
 */
package com.dranetor.app.util

import android.view.View
import com.dranetor.app.ui.main.MainViewHolder

class MainItemViewHolder(itemView: View) : MainViewHolder(itemView)
