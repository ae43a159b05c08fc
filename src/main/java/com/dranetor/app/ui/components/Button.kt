/*
 * Builds a compound button as a ConstraintLayout that inflates a label with a left and a right
 * icon, then styles those views from XML attributes in init. Without attributes it keeps a rounded
 * background, tinted with a default color when the style set neither a tint nor a background. With
 * attributes, the background, colors, icons, rotation and margins all come from positional indexes
 * into the styleable array. After init, the properties below read and write the inner views
 * directly.
 */
package com.dranetor.app.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updateLayoutParams

import com.dranetor.app.R
import com.dranetor.app.util.dp
import com.dranetor.app.util.getColorCompat

class Button @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : androidx.constraintlayout.widget.ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.button_layout, this, true)
        // The default tint applies only when the style supplied neither a tint nor a background.
        if (this.backgroundTintList == null && this.background == null) // set default color
            backgroundTintList = ColorStateList.valueOf(context.getColorCompat(R.color.greenyBlue))
        if (background == null)
            setBackgroundResource(R.drawable.bg_rounded_8dp)

        /* load custom attributes */
        if (attrs != null) {
            //Obtain ?android:textAllCaps
            val a = context.obtainStyledAttributes(R.style.AppTheme, intArrayOf(android.R.attr.textAllCaps))

            // All-caps is first taken from the app theme, defaulting to true.
            val allCaps = a.getBoolean(0, true)
            findViewById<TextView>(R.id.tv_button_text).isAllCaps = allCaps

            // The numeric indexes below are positions in the R.styleable.Button array and must match
            // its order.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.Button)

            // Index 11 is the label; a missing attribute gives null, which leaves the label empty.
            findViewById<TextView>(R.id.tv_button_text).text = typedArray.getString(11)

            val drawableRight = typedArray.getDrawable(8)
            findViewById<ImageView>(R.id.drawable_right).setImageDrawable(drawableRight)

            val drawableLeft = typedArray.getDrawable(4)
            findViewById<ImageView>(R.id.drawable_left).setImageDrawable(drawableLeft)
            // Index 6 tints the left icon, white by default.
            findViewById<ImageView>(R.id.drawable_left).imageTintList = ColorStateList.valueOf(
                typedArray.getColor(6, Color.WHITE))

            // Index 2 is the label color, white by default.
            findViewById<TextView>(R.id.tv_button_text).setTextColor(
                typedArray.getColor(2, Color.WHITE))

            // Index 1 is the background color, falling back to the same default tint used above.
            val color =
                typedArray.getColor(1, context.getColorCompat(R.color.greenyBlue))
            backgroundTintList = ColorStateList.valueOf(color)
            // When attributes are present, this replaces any background chosen above with the
            // selectable rounded one.
            setBackgroundResource(R.drawable.selectable_bg_rounded_8dp)

            // Index 10 tints the right icon, white by default.
            val drawableRightTintColor = typedArray.getColor(10, Color.WHITE)
            findViewById<ImageView>(R.id.drawable_right).imageTintList =
                ColorStateList.valueOf(drawableRightTintColor)

            // Index 5 rotates only the left icon, in degrees, with 0 as the default.
            val rotation = typedArray.getFloat(5, 0f)
            findViewById<ImageView>(R.id.drawable_left).rotation = rotation

            // Index 3 picks the icon placement mode, and index 7 the icon margin, defaulting to 24
            // dp converted to pixels.
            val drawablePosition = typedArray.getInt(3, 0)
            val margin = typedArray.getDimensionPixelSize(7, 24f.dp)

            // Mode 1 packs left icon, label and right icon into one horizontal chain, so icons sit
            // next to the text and the group is centred together.
            if (drawablePosition == 1) {
                findViewById<ImageView>(R.id.drawable_left).updateLayoutParams<androidx.constraintlayout.widget.ConstraintLayout.LayoutParams> {
                    rightToLeft = R.id.tv_button_text
                    rightMargin = margin
                    leftMargin = 0
                    horizontalChainStyle = androidx.constraintlayout.widget.ConstraintSet.CHAIN_PACKED
                }
                findViewById<ImageView>(R.id.drawable_right).updateLayoutParams<androidx.constraintlayout.widget.ConstraintLayout.LayoutParams> {
                    leftToRight = R.id.tv_button_text
                    leftMargin = margin
                    rightMargin = 0
                    horizontalChainStyle = androidx.constraintlayout.widget.ConstraintSet.CHAIN_PACKED
                }
                findViewById<TextView>(R.id.tv_button_text).updateLayoutParams<androidx.constraintlayout.widget.ConstraintLayout.LayoutParams> {
                    horizontalChainStyle = androidx.constraintlayout.widget.ConstraintSet.CHAIN_PACKED
                    rightToLeft = R.id.drawable_right
                    leftToRight = R.id.drawable_left
                    // Unsetting the label's parent anchors leaves its position to the chain alone.
                    rightToRight = androidx.constraintlayout.widget.ConstraintSet.UNSET
                    leftToLeft = androidx.constraintlayout.widget.ConstraintSet.UNSET
                }
            } else {

                // Any other mode keeps the layout's own placement and only sets the margin on the
                // outer side of each icon.
                findViewById<ImageView>(R.id.drawable_left).updateLayoutParams<androidx.constraintlayout.widget.ConstraintLayout.LayoutParams> { leftMargin = margin }
                findViewById<ImageView>(R.id.drawable_right).updateLayoutParams<androidx.constraintlayout.widget.ConstraintLayout.LayoutParams> { rightMargin = margin }
            }

            // Index 0 sets all-caps from the view's own attribute, defaulting to true, after the
            // theme value set earlier.
            val isAllCaps = typedArray.getBoolean(0, true)
            findViewById<TextView>(R.id.tv_button_text).isAllCaps = isAllCaps

            // Both typed arrays are recycled only after every index has been read.
            typedArray.recycle()
            a.recycle()
        }
    }

    var text: CharSequence
        get() = findViewById<TextView>(R.id.tv_button_text).text
        set(value) {
            findViewById<TextView>(R.id.tv_button_text).text = value
        }
    /**
     * Same effect as assigning text, for callers passing a String.
     */
    fun setText(string: String) { findViewById<TextView>(R.id.tv_button_text).text = string }
    /**
     * The getter returns the full color state list, and the setter replaces it.
     */
    var textColor: ColorStateList
        get() = findViewById<TextView>(R.id.tv_button_text).textColors
        set(value) { findViewById<TextView>(R.id.tv_button_text).setTextColor(value) }

    var drawableRight: Drawable?
        get() = findViewById<ImageView>(R.id.drawable_right).drawable
        set(value) { findViewById<ImageView>(R.id.drawable_right).setImageDrawable(value) }

    var drawableLeft: Drawable?
        get() = findViewById<ImageView>(R.id.drawable_left).drawable
        set(value) { findViewById<ImageView>(R.id.drawable_left).setImageDrawable(value) }
}
