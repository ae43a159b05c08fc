/*
 * Groups a transaction list by month: it reserves a 30dp gap above the first row and above each
 * row whose year and month differ from the row before it. It then draws the upper-cased month name
 * into that gap, 24dp from the left. Once the first row's top scrolls above 13.5dp, it also paints
 * a pinned strip with a month name over the list. The per-child loop in onDrawOver sets
 * headerOffset, pinned and the local isCansel, and the pinned drawing after it reads them. It does
 * nothing unless the adapter is a TransactionAdapter, and drawing also needs a
 * LinearLayoutManager.
 */
package com.dranetor.app.ui.main.wallet

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.TypedValue
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dranetor.app.util.dp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MonthHeaderDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val textPaint: TextPaint = TextPaint().apply {
        typeface = Typeface.DEFAULT_BOLD
        color = Color.parseColor("#5a5e60")
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            12f,
            context.resources.displayMetrics
        )
    }
    private val backgroundPaint: Paint = Paint().apply {
        color = Color.parseColor("#F3F3F3")
        style = Paint.Style.FILL
    }
    /**
     * Baseline of the pinned header; it is kept between frames and may be rewritten by the loop in
     * onDrawOver before it is read.
     */
    private var headerOffset: Float = 0f
    /**
     * Updated only while position 0 is attached, so once that row is recycled the last value stays
     * and decides whether the strip is still drawn.
     */
    private var pinned: Boolean = false

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val adapter = parent.adapter as? TransactionAdapter ?: return
        val position = parent.getChildAdapterPosition(view)

        if (position == RecyclerView.NO_POSITION) return

        // The first row always gets the gap because there is no previous row to compare it with.
        if (position == 0) {
            outRect.top = 30f.dp
            return
        }
        val currentItem = adapter.getItem(position) ?: return
        val previousItem = adapter.getItem(position - 1) ?: return
        // Year and month are both compared, so the same month of different years counts as a
        // change.
        val currentMonth = monthOf(currentItem.datetime)
        val previousMonth = monthOf(previousItem.datetime)

        if (currentMonth != previousMonth) {
            outRect.top = 30f.dp
        }
    }

    @SuppressLint("DefaultLocale")
    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter as? TransactionAdapter ?: return
        val layoutManager = parent.layoutManager as? LinearLayoutManager ?: return
        var isCansel = false
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val view = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) continue
            val currentItem = adapter.getItem(position) ?: continue

            // Full month name in the default locale, upper-cased; the year is not shown.
            val monthText =
                SimpleDateFormat("MMMM", Locale.getDefault()).format(currentItem.datetime)
                    .uppercase(Locale.getDefault())
            if (position == 0) {
                // A baseline at view.top puts the text inside the gap that getItemOffsets reserved
                // above the row.
                canvas.drawText(
                    monthText,
                    24f.dp.toFloat(),
                    view.top.toFloat(),
                    textPaint
                )

                // Example: with the top at 20dp, headerOffset becomes 6.5dp and isCansel is set;
                // at 10dp, pinned turns on and isCansel clears, so the strip later rests at 14dp
                // with the first visible row's month.
                if (view.top < 27.dp) {
                    headerOffset = (view.top - 13.5.dp).toFloat()
                    isCansel = true
                } else {
                    isCansel = false
                }
                if (view.top < 13.5.dp) {
                    pinned = true
                    isCansel = false
                } else {
                    pinned = false
                }

                continue
            }
            val previousItem = adapter.getItem(position - 1) ?: continue


            val currentMonth = monthOf(currentItem.datetime)
            val previousMonth = monthOf(previousItem.datetime)


            if (currentMonth != previousMonth) {

                canvas.drawText(
                    monthText,
                    24f.dp.toFloat(),
                    view.top.toFloat(),
                    textPaint
                )

                // Only the first boundary row inside the window claims the strip. A top in
                // 14..38dp sets headerOffset to top minus 25dp, so at a top of 30dp the baseline
                // is 5dp and the old month slides up. At exactly 39dp the flag is set but
                // headerOffset keeps its previous value.
                if (!isCansel) {
                    if (14.dp <= view.top && 39.dp >= view.top
                    ) {
                        isCansel = true
                    }
                    if (14.dp <= view.top && 38.dp >= view.top
                    ) {
                        headerOffset =
                            (view.top - 25.dp).toFloat()
                    }

                }


            }
        }
        if (pinned) {

            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            val offset: Float
            val text: String
            // While a boundary is pushing the strip, it shows the month of the row just above the
            // first visible one; if getItem gives null there, nothing is pinned this frame.
            if (isCansel) {

                val previousItem =
                    adapter.getItem(firstVisibleItemPosition - 1) ?: return
                text = SimpleDateFormat(
                    "MMMM",
                    Locale.getDefault()
                ).format(previousItem.datetime).uppercase(Locale.getDefault())
            } else {


                val previousItem =
                    adapter.getItem(firstVisibleItemPosition) ?: return
                // With no boundary nearby, the strip rests at a fixed 14dp baseline and shows the
                // first visible row's month.
                headerOffset = (14.dp).toFloat()
                text = SimpleDateFormat(
                    "MMMM",
                    Locale.getDefault()
                ).format(previousItem.datetime).uppercase(Locale.getDefault())
            }
            offset = headerOffset

            // The strip spans the full width down to 10dp below the baseline, so it is 24dp tall
            // at rest and covers the rows beneath the text.
            canvas.drawRect(
                0f,
                0f,
                parent.width.toFloat(),
                offset + 10.dp.toFloat(),
                backgroundPaint
            )
            canvas.drawText(
                text,
                24f.dp.toFloat(),
                offset,
                textPaint
            )}}

    /** Months since year 0, so the same month of different years differs. */
    private fun monthOf(date: Date) =
        Calendar.getInstance().apply { time = date }.let { it.get(Calendar.YEAR) * 12 + it.get(Calendar.MONTH) }
}
