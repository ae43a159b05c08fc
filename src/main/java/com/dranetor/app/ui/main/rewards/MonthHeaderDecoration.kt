/*
 * Draws an uppercase month name above the first row of a RewardsAdapter list and above every row
 * whose creation month differs from the row before it. getItemOffsets reserves a 30dp gap at those
 * same positions, and onDraw writes the label into that gap. Both repeat the same month
 * comparison, so a change to one must also be made in the other.
 */
package com.dranetor.app.ui.main.rewards

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.util.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MonthHeaderDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * Bold grey text at 12sp. The sp conversion follows the user's font scale.
     */
    private val monthPaint = TextPaint().apply {
        this.typeface = Typeface.DEFAULT_BOLD
        color = Color.parseColor("#5a5e60")
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.resources.displayMetrics)
    }

    /**
     * Only Calendar.MONTH is compared, not the year, so an item from March that directly follows
     * one from March of another year gets no gap and no label.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter as? RewardsAdapter ?: return
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        if (position == 0) {
            outRect.top = 30f.dp
            return
        }

        val currentItem = adapter.getItem(position) ?: return
        val previousItem = adapter.getItem(position - 1) ?: return

        val currentMonth = Calendar.getInstance().apply { time = currentItem.created }[Calendar.MONTH]
        val previousMonth = Calendar.getInstance().apply { time = previousItem.created }[Calendar.MONTH]

        if (currentMonth != previousMonth) {
            outRect.top = 30f.dp
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter as? RewardsAdapter ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue

            val currentItem = adapter.getItem(position) ?: continue
            // Gives the month name in the default locale; for example, March becomes MARCH after
            // uppercasing.
            val format = SimpleDateFormat("MMMM", Locale.getDefault())
            val date = format.format(currentItem.created).uppercase(Locale.getDefault())

            if (position == 0) {
                // The text baseline sits on the child's top edge at x 0, so the label lands inside
                // the 30dp gap reserved above that row.
                c.drawText(date, 0f, child.top.toFloat(), monthPaint)
            } else {
                val previousItem = adapter.getItem(position - 1) ?: continue
                val currentMonth = Calendar.getInstance().apply { time = currentItem.created }[Calendar.MONTH]
                val previousMonth = Calendar.getInstance().apply { time = previousItem.created }[Calendar.MONTH]

                if (currentMonth != previousMonth) {
                    c.drawText(date, 0f, child.top.toFloat(), monthPaint)
                }
            }
        }
    }
}
