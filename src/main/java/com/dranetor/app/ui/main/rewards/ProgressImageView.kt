/*
 * Custom view that splits its height at a fraction. The background drawable's bitmap fills the
 * rows above the split, and the progress drawable's bitmap fills the rows below. Drawables come
 * from XML attributes or from the setters, which request layout. onMeasure then rasterises both
 * drawables at the measured size, and onDraw only crops those cached bitmaps. Changing progress
 * only invalidates, because the bitmaps stay valid.
 */
package com.dranetor.app.ui.main.rewards

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import com.dranetor.app.R
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Draws the background drawable over the top part of the view given by [progress]
 * and the progress drawable over the remaining bottom part.
 */
class ProgressImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Read as a fraction of the measured height: 0.25 on a 200 px tall view puts the split at row
     * 50.
     */
    var progress = 0f
        set(value) {
            field = value
            // A redraw is enough because the split is computed in onDraw from the cached bitmaps.
            invalidate()
        }

    /**
     * Rasterised in onMeasure at the measured size; null until then, while the matching drawable
     * is null, or while the measured size is empty.
     */
    private var backgroundBitmap: Bitmap? = null
    private var progressBitmap: Bitmap? = null

    private val backgroundRect = Rect()
    private val progressRect = Rect()

    /**
     * Assigning these fields directly, unlike the setters, does not request layout. The cached
     * bitmaps keep showing the old drawable until the next measure.
     */
    @JvmField
    var backgroundDrawable: Drawable? = null
    @JvmField
    var progressDrawable: Drawable? = null

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressImageView)
            // Indices 0, 1 and 2 follow the attribute order of the ProgressImageView styleable.
            backgroundDrawable = typedArray.getDrawable(0)
            progressDrawable = typedArray.getDrawable(1)
            progress = typedArray.getFloat(2, 0f)
            // Returns the TypedArray to the system pool, so it must come after all reads.
            typedArray.recycle()
        }
    }

    fun setDrawableBackground(drawable: Drawable) {
        backgroundDrawable = drawable
        requestLayout()
    }

    fun setProgressDrawable(drawable: Drawable) {
        progressDrawable = drawable
        requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        backgroundBitmap?.also {
            backgroundRect.apply {
                top = 0
                bottom = (measuredHeight * progress).roundToInt()
                left = 0
                right = measuredWidth
            }
            // Using the same rect as source and destination copies those pixels in place, so each
            // part lines up with the view.
            canvas.drawBitmap(it, backgroundRect, backgroundRect, null)
        }

        progressBitmap?.also {
            progressRect.apply {
                // Rounded exactly like the background's bottom, so the two parts meet with no gap
                // or overlap.
                top = (measuredHeight * progress).roundToInt()
                bottom = measuredHeight
                left = 0
                right = measuredWidth
            }
            canvas.drawBitmap(it, progressRect, progressRect, null)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        // The natural size is the larger intrinsic size of the two drawables, and a missing
        // drawable counts as 0.
        val min_width = max(
            backgroundDrawable?.intrinsicWidth ?: 0,
            progressDrawable?.intrinsicWidth ?: 0
        )
        val min_height = max(
            backgroundDrawable?.intrinsicHeight ?: 0,
            progressDrawable?.intrinsicHeight ?: 0
        )
        val width = when (widthSpecMode) {
            MeasureSpec.UNSPECIFIED -> min_width
            // With an intrinsic width of 120 and a limit of 100 the result is 100; an intrinsic
            // width of 80 stays 80.
            MeasureSpec.AT_MOST -> min(min_width, MeasureSpec.getSize(widthMeasureSpec))
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(widthMeasureSpec)
            else -> 0
        }
        val height = when (heightSpecMode) {
            MeasureSpec.UNSPECIFIED -> min_height
            MeasureSpec.AT_MOST -> min(min_height, MeasureSpec.getSize(heightMeasureSpec))
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            else -> 0
        }

        // toBitmap needs positive dimensions, so an empty measurement drops both bitmaps and
        // onDraw draws nothing.
        val hasArea = width > 0 && height > 0
        backgroundBitmap = if (hasArea) backgroundDrawable?.toBitmap(width, height, Bitmap.Config.ARGB_8888) else null
        progressBitmap = if (hasArea) progressDrawable?.toBitmap(width, height, Bitmap.Config.ARGB_8888) else null
        setMeasuredDimension(width, height)
    }
}
