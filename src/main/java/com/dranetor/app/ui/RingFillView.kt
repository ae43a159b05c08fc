/*
 * Custom view that draws a background circle, a progress arc from the top over it, and centered
 * text. Each setter stores its value and redraws. The stroke and color setters also update or
 * rebuild the paints that draw uses. When styled attributes are given, init applies them through
 * these setters.
 */
package com.dranetor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.dranetor.app.R

class RingFillView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) :
  View(context, attrs, defStyle) {

  /**
   * Width in pixels shared by both ring paints, and used in draw to inset the ring by half a
   * stroke.
   */
  var stroke = 4
    set(f) {
      field = f
      invalidate()
      ringBackgroundPaint.strokeWidth = f.toFloat()
      ringPaint.strokeWidth = f.toFloat()
    }

  var innerText: String = "00:00"
    set(value) {
      field = value
      invalidate()
    }

  var ringBackground: Int = Color.GRAY
    set(h) {
      field = h
      invalidate()
      ringBackgroundPaint = Paint().apply {
        color = h
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = stroke.toFloat()
      }
    }

  var ringColor: Int = Color.CYAN
    set(i) {
      field = i
      invalidate()
      ringPaint = Paint().apply {
        color = i
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = stroke.toFloat()
      }
    }
  var textColor: Int = Color.CYAN
    set(j) {
      field = j
      invalidate()
      // The new paint takes the current innerTextSize, so the size survives a color change.
      textPaint = TextPaint().apply {
        color = j
        style = Paint.Style.FILL
        isAntiAlias = true
        textSize = innerTextSize
      }
    }


  /**
   * Fraction of a full turn. For example, 0.25 sweeps a quarter clockwise from the top.
   */
  var progress: Float = 0.5f
    set(l) {
      field = l
      invalidate()
    }

  var innerTextSize: Float = 10f
    set(k) {
      field = k
      textPaint.textSize = k
    }

  /**
   * Declared before init because the setters called there write to these paints.
   */
  private var ringBackgroundPaint = Paint()
  private var ringPaint = Paint()
  private var textPaint = TextPaint()

  init {
    if (attrs != null) {
      val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RingFillView)

      stroke = typedArray.getDimensionPixelSize(5, 4)
      innerText = typedArray.getString(0) ?: "00:00"
      ringBackground = typedArray.getColor(3, Color.GRAY)
      ringColor = typedArray.getColor(4, Color.CYAN)
      progress = typedArray.getFloat(2, 0.5f)
      innerTextSize =
        typedArray.getDimensionPixelSize(1, 4).toFloat()
      textColor = typedArray.getColor(6, Color.BLACK)
      typedArray.recycle()
    }
  }

  override fun draw(canvas: Canvas) {
    // The background goes first, under the ring and the text, before the canvas is moved.
    super.draw(canvas)
    val xCenter = measuredWidth / 2.0f
    val yCenter = measuredHeight / 2.0f
    // The radius is the smaller half-size minus half the stroke, so the stroke stays inside the
    // view. For 100x60 with stroke 4, that is 30 - 2 = 28.
    val radius: Float = if (xCenter > yCenter) {
      yCenter - stroke / 2.0f
    } else {
      xCenter - stroke / 2.0f
    }
    // Bounds are the view inset by half a stroke, so the 100x60 case gives (2, 2, 98, 58).
    val rectf = RectF(
      +(stroke / 2f), +(stroke / 2f),
      measuredWidth - stroke / 2.0f, measuredHeight - stroke / 2.0f
    )

    /**
     *  Drawing background circle
     */
    canvas.drawCircle(
      xCenter, yCenter, radius, ringBackgroundPaint
    )

    /**
     *  Drawing Progress ring
     */
    canvas.drawArc(
      rectf, -90f, progress * 360f, false, ringPaint
    )

    val balanceNumberView: StaticLayout =
      StaticLayout(
        innerText,
        textPaint,
        measuredWidth,
        Layout.Alignment.ALIGN_CENTER,
        1.0f,
        0.0f,
        false
      )
    // Shifts the text so its middle sits at the vertical center. A 20 px layout with yCenter 30
    // moves down 20.
    canvas.translate(0f, yCenter - balanceNumberView.height / 2.0f)
    balanceNumberView.draw(canvas)
  }

}
