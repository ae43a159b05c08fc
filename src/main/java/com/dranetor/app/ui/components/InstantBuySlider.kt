/*
 * Shows a horizontal strip of amount labels that the user drags sideways; the label nearest a
 * point 80dp from the left edge is the selection, drawn large and bold with a currency icon beside
 * it, while the other labels fade and shrink with distance. rebuildViews creates label, icon and
 * tick-mark child views from amounts. scrollAmounts lays the labels out as a chain starting from
 * the first label's x position. Touches go through TouchListener into a GestureDetector whose
 * ScrollListener moves the ticks and labels and blends the background tint between the colors of
 * the two nearest amounts. On release, or when selectAmount is called, animators snap the nearest
 * label to the 80dp point.
 */
package com.dranetor.app.ui.components

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat

import com.dranetor.app.R
import com.dranetor.app.api.exchange.InstantAmountValue
import com.dranetor.app.util.dp

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class InstantBuySlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): ConstraintLayout(context, attrs, defStyle) {
    /**
     * Index into amounts and amountViews of the chosen label; it is reset to 0 whenever amounts is
     * replaced and set by the release snap or by selectAmount.
     */
    var selectedAmount: Int = 0
        private set
        get
    /**
     * These lists stay index-aligned: amountViews[i] and currencyIcons[i] both belong to
     * amounts[i], while lines holds only the moving tick marks.
     */
    private val amountViews: ArrayList<TextView> = arrayListOf()
    private val currencyIcons: ArrayList<ImageView> = arrayListOf()
    private val lines: ArrayList<View> = arrayListOf()

    private val gestureListener = ScrollListener()
    private val gestureDetector = GestureDetectorCompat(context, gestureListener)
    private val touchListener = TouchListener()

    private val mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val argbEvaluator = ArgbEvaluator()

    /**
     * Must not be empty, because rebuildViews reads colors.first() and the gesture code reads the
     * first and last label.
     */
    var amounts: List<InstantAmountValue> = listOf(InstantAmountValue(20, Color.parseColor("#242424")))
        set(value) {
            field = value
            selectedAmount = 0
            rebuildViews()
        }

    init {
        // A background set from XML attributes is kept; only its tint is changed later.
        if (background == null) {
            setBackgroundResource(R.drawable.instant_buy_slider_gradient)
        }

        LayoutInflater.from(context).inflate(R.layout.instant_buy_slider, this, true)

        rebuildViews()

        //scrolling
        setOnTouchListener(touchListener)
    }

    /**
     * Discards the previously added children and builds new ones, so calling it again after
     * amounts changes does not stack duplicate views.
     */
    private fun rebuildViews() {
        val colors = amounts.map { it.color }
        val amounts = amounts.map { it.amount }

        setBackgroundTintList(ColorStateList.valueOf(colors.first()))

        // +1 for the selection marker line
        if (amountViews.size + currencyIcons.size + lines.size > 0)
            // The views added here come after the first two children, which the inflate in init
            // adds, so removal starts at index 2; the count also covers the selection marker,
            // which is not kept in any list.
            removeViews(2, amountViews.size + currencyIcons.size + lines.size + 1)

        amountViews.clear(); currencyIcons.clear(); lines.clear()

        amounts.forEachIndexed { i, amount ->
            val amountView = TextView(context)
            amountView.setLayerType(LAYER_TYPE_HARDWARE, null)
            amountView.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                .apply { topToTop = R.id.guideline2; bottomToBottom = R.id.guideline2; leftToLeft = LayoutParams.PARENT_ID }
            amountView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            amountView.text = amount.toString()
            amountView.setTextColor(Color.WHITE)
            if (i == 0) {
                // The first label starts exactly at the 80dp selection point and in its selected
                // style.
                amountView.translationX = 80f.dp.toFloat()
                amountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 72f)
                amountView.typeface = Typeface.DEFAULT_BOLD
            } else {
                amountView.alpha = 0.5f
                amountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46f)
                val prev: TextView = amountViews[i - 1]
                // Each later label starts 24dp after the right edge of the previous one. For
                // example, a first label 100px wide at 80dp puts the second at 80dp + 100px +
                // 24dp.
                amountView.translationX = prev.translationX + prev.measuredWidth +
                        24f.dp
            }

            val iconView = ImageView(context)
            iconView.setLayerType(LAYER_TYPE_HARDWARE, null)
            iconView.setPadding(0, 6f.dp, 0, 0)
            iconView.layoutParams = LayoutParams(52f.dp, 58f.dp).apply {
                topToTop = R.id.guideline2; bottomToBottom = R.id.guideline2; leftToLeft = LayoutParams.PARENT_ID
            }
            iconView.setImageResource(R.drawable.widget_euro_icon)
            iconView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            iconView.translationX = 21f.dp.toFloat()
            if (i != 0) iconView.alpha = 0f

            amountViews.add(amountView)
            currencyIcons.add(iconView)
            addView(amountView)
            addView(iconView)

            // Measuring right away with unspecified specs gives measuredWidth a value before the
            // next label reads it, since no layout pass has run yet.
            amountView.measure(0, 0)
        }
        measure(0, 0)

        // Creates 101 ticks spaced 10dp apart, from 0dp to 1000dp.
        for (i in 0..100) {
            val line = View(context)
            line.setLayerType(LAYER_TYPE_HARDWARE, null)
            line.layoutParams = LayoutParams(2f.dp, 17f.dp).apply {
                bottomToBottom = LayoutParams.PARENT_ID; leftToLeft = LayoutParams.PARENT_ID
            }
            line.setBackgroundColor(Color.WHITE)
            line.translationX = 10f.dp.toFloat() * i
            line.alpha = 0.4f

            lines.add(line)
            addView(line)
        }

        val line = View(context)
        line.layoutParams = LayoutParams(2f.dp, 42f.dp).apply {
            bottomToBottom = LayoutParams.PARENT_ID; leftToLeft = LayoutParams.PARENT_ID
        }
        line.setBackgroundColor(Color.parseColor("#FCEE37"))
        // The marker is fixed at the 13th tick's starting x, 120dp. It is not in lines, so
        // dragging never moves it.
        line.translationX = lines[12].translationX
        addView(line)
    }

    /**
     * value is the new x of the first label; every later label is placed relative to its
     * just-updated predecessor, so the loop has to run in index order.
     */
    private fun scrollAmounts(value: Float) {
        amountViews.forEachIndexed { i, view ->
            val currencyView = currencyIcons[i]
            val startPos = if (i != 0) {
                val prev = amountViews[i - 1]
                prev.translationX + prev.measuredWidth + 24f.dp
            } else value

            // A label that has moved left of the 80dp point stays bold at 72sp and only fades,
            // reaching alpha 0 once it is 80dp past the point.
            if (80f.dp - startPos > 0) {
                view.alpha = 1 - min(80f.dp.minus(startPos).absoluteValue / 80f.dp, 1f)
                view.typeface = Typeface.DEFAULT_BOLD
                view.textSize = 72f

                // The icon follows a label that has passed the point, sitting 7dp to its left.
                currencyView.translationX = startPos - currencyView.width - 7f.dp
            } else {
                currencyView.translationX = 21f.dp.toFloat()

                // Labels at or right of the point keep at least half opacity. For example, one
                // 40dp right of the point gets ratio 0.5, alpha 0.5, the plain typeface and 46 +
                // 13 = 59sp.
                view.alpha = max(0.5f, 1f - min(80f.dp.minus(startPos).absoluteValue / 80f.dp, 1f))
                view.typeface = when {
                    view.alpha >= 0.9 -> Typeface.DEFAULT_BOLD
                    view.alpha >= 0.7 -> mediumTypeface
                    else -> Typeface.DEFAULT
                }
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46f + 26f * (1f - min(80f.dp.minus(startPos).absoluteValue / 80f.dp, 1f)))
            }

            // The label is measured again because its text size just changed, so the next label's
            // start uses the new width.
            view.measure(0, 0)

            // The icon is fully visible only when its label sits exactly on the point and is
            // hidden at 80dp away or more.
            currencyView.alpha = 1 - min(80f.dp.minus(startPos).absoluteValue / 80f.dp, 1f)

            view.translationX = startPos
        }
    }

    /**
     * index must be a valid index into amountViews. The tick, tint and label movements all run for
     * 300ms scaled by the distance to cover, capped at 300ms.
     */
    fun selectAmount(index: Int, anim: Boolean = false) {
        val colors = amounts.map { it.color }
        selectedAmount = index
        val selectTargetX = 80f.dp

        // Positive when the target label is left of the point, so everything must move right by
        // this amount.
        var offset = selectTargetX - amountViews[index].translationX
        val targetColor = colors[index % colors.size]

        var lineInitial = lines.first().translationX
        if (anim) {
            // The first tick's end position is rounded to a multiple of 10dp so the ticks stay on
            // their grid. For example, a start of 0 and an offset of -133dp round to -130dp.
            val lineAnim = ValueAnimator.ofFloat(
                    lineInitial,
                    (lineInitial + offset).div(10f.dp).roundToInt() * 10f.dp.toFloat()
            )
            val animTime = 300f
            // For example, an offset of 40dp gives 150ms, and an offset of 0 gives 0ms.
            lineAnim.duration = (animTime * min(offset.absoluteValue / selectTargetX, 1f)).toLong()
            lineAnim.addUpdateListener {
                lines.forEachIndexed { lI, line ->
                    run {
                        // Only the first tick is animated; each later one is chained 10dp after
                        // its predecessor, which has already been updated in this pass.
                        if (lI == 0) line.translationX = it.animatedValue as Float
                        else line.translationX = lines[lI - 1].translationX + 10f.dp
                    }
                }
            }
            lineAnim.start()
            val anim = ValueAnimator.ofArgb(backgroundTintList?.defaultColor ?: Color.TRANSPARENT, targetColor)
            anim.setEvaluator(argbEvaluator)
            anim.duration = (animTime * min(offset.absoluteValue / selectTargetX, 1f)).toLong()
            anim.addUpdateListener {
                setBackgroundTintList(ColorStateList.valueOf(it.animatedValue as Int))
            }
            anim.start()
            // The three animators start together but are not linked, so each one only matches the
            // others through their equal durations.
            val scrollAnim = ValueAnimator.ofFloat(amountViews.first().translationX, amountViews.first().translationX + offset)
            scrollAnim.duration = (animTime * min(offset.absoluteValue / selectTargetX, 1f)).toLong()
            scrollAnim.addUpdateListener {
                scrollAmounts(it.animatedValue as Float)
            }
            scrollAnim.start()
        } else {
            // Runs after the pending layout. The move is done twice because scrollAmounts resizes
            // the labels, which changes where the target label ends up after the first pass.
            post {
                scrollAmounts(amountViews.first().translationX + offset)

                lines.forEachIndexed { lI, line ->
                    run {
                        if (lI == 0) line.translationX = (lineInitial + offset).div(10f.dp).roundToInt() * 10f.dp.toFloat()
                        else line.translationX = lines[lI - 1].translationX + 10f.dp
                    }
                }
                lineInitial = lines.first().translationX

                // Measured again after the first pass, so the second pass closes the gap that the
                // new label widths left.
                offset = selectTargetX - amountViews[index].translationX

                scrollAmounts(amountViews.first().translationX + offset)

                lines.forEachIndexed { lI, line ->
                    run {
                        if (lI == 0) line.translationX = (lineInitial + offset).div(10f.dp).roundToInt() * 10f.dp.toFloat()
                        else line.translationX = lines[lI - 1].translationX + 10f.dp
                    }
                }

                setBackgroundTintList(ColorStateList.valueOf(targetColor))
            }
        }
    }

    private inner class ScrollListener: GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            val colors = amounts.map { it.color }
            // Takes the two labels nearest the point and orders them by their numeric text, so
            // colorA always belongs to the smaller amount.
            val closestViews = amountViews.sortedBy { it.translationX.minus(80f.dp).absoluteValue }.take(2).sortedBy { it.text.toString().toInt() }
            val colorA = colors[amountViews.indexOf(closestViews.first()) % colors.size]
            val colorB = colors[amountViews.indexOf(closestViews.last()) % colors.size]
            // Blend factor from the smaller amount's label distance to the point. At 0dp the tint
            // is colorA, and at 40dp it is an even mix.
            val amount = min(80f.dp.minus(closestViews.first().translationX).absoluteValue / 80f.dp, 1f)
            setBackgroundTintList(ColorStateList.valueOf(argbEvaluator.evaluate(amount, colorA, colorB) as Int))

            // A positive distanceX means the finger moved left, and content moves by the negative
            // of this value.
            var movementAmount = distanceX

            //left bound
            if (amountViews.first().translationX - distanceX > 80f.dp) {
                // Clamps the move so the first label stops exactly at the point instead of going
                // to the right of it.
                movementAmount = amountViews.first().translationX - 80f.dp
            }

            //right bound
            if (amountViews.last().translationX - distanceX < 80f.dp) {
                // Likewise, the last label can't be dragged left of the point.
                movementAmount = amountViews.last().translationX - 80f.dp
            }

            // Ticks move by the same amount as the labels, so the scale tracks the drag without
            // being snapped to the grid.
            lines.forEach {
                it.translationX -= movementAmount
            }
            scrollAmounts(amountViews.first().translationX - movementAmount)
            return true
        }
    }

    /**
     * Always returns true so the view keeps receiving the rest of the gesture.
     */
    private inner class TouchListener: View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val colors = amounts.map { it.color }

            // Drag events are handled by ScrollListener; an ACTION_UP that the detector does not
            // report as handled falls through to the snap.
            if (gestureDetector.onTouchEvent(event)) {
                return true
            }

            //on release snap to selected item
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                // The label closest to the point becomes the selection.
                val endValue = amountViews.minByOrNull { abs(it.translationX - 80f.dp.toFloat()) }
                if (endValue != null) {
                    val offset = 80f.dp - endValue.translationX
                    val targetColor = colors[amountViews.indexOf(endValue) % colors.size]
                    val anim = ValueAnimator.ofArgb(this@InstantBuySlider.backgroundTintList?.defaultColor ?: Color.TRANSPARENT, targetColor)
                    anim.setEvaluator(argbEvaluator)
                    val animTime = 300f
                    anim.duration = (animTime * min(offset.absoluteValue / 80f.dp, 1f)).toLong()
                    anim.addUpdateListener {
                        setBackgroundTintList(ColorStateList.valueOf(it.animatedValue as Int))
                    }
                    anim.start()

                    var lineInitial = lines.first().translationX
                    // Same grid-rounded tick animation as in selectAmount, sized to this snap's
                    // offset.
                    val lineAnim = ValueAnimator.ofFloat(lineInitial, (lineInitial + offset).div(10f.dp).roundToInt() * 10f.dp.toFloat())
                    lineAnim.duration = (animTime * min(offset.absoluteValue / 80f.dp, 1f)).toLong()
                    lineAnim.addUpdateListener {
                        lines.forEachIndexed { lI, line ->
                            run {
                                if (lI == 0) line.translationX = it.animatedValue as Float
                                else line.translationX = lines[lI - 1].translationX + 10f.dp
                            }
                        }
                    }
                    lineAnim.start()

                    val scrollAnim = ValueAnimator.ofFloat(amountViews.first().translationX, amountViews.first().translationX + offset)
                    scrollAnim.duration = (animTime * min(offset.absoluteValue / 80f.dp, 1f)).toLong()
                    scrollAnim.addUpdateListener {
                        scrollAmounts(it.animatedValue as Float)
                    }
                    scrollAnim.start()

                    // Updated as the snap starts, before the animations finish.
                    selectedAmount = amountViews.indexOf(endValue)
                }
            }
            return true
        }
    }
}
