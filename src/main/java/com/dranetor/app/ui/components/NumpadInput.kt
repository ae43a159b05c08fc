/*
 * Builds a 3x4 numeric keypad in code and keeps the typed amount as a string. Positions 0–8 are
 * digits 1–9, 9 is the decimal point, 10 is zero and 11 is a delete icon. Each tap edits inputText
 * under decimal limits and passes the new string to textChangeListener. Assigning text replaces
 * the string without checking it and without calling the listener.
 */
package com.dranetor.app.ui.components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dranetor.app.R
import com.dranetor.app.util.addRipple

class NumpadInput @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : androidx.constraintlayout.widget.ConstraintLayout(context, attrs, defStyleAttr) {
    var textChangeListener: ((String) -> Unit)? = null
    /**
     * Ids are generated before any view exists, so each cell's constraints can name neighbours
     * that are added later in the loop.
     */
    private val digitIds = (0 until 12).map { View.generateViewId() }
    /**
     * "0" stands for empty input: the first digit replaces it, and deleting the last character
     * restores it.
     */
    private var inputText = "0"
    var text: String
        get() = inputText
        set(value) { inputText = value }

    /**
     * Read on every append, so changing it affects only later input.
     */
    var maxDecimals = 2

    /**
     * For example, "12.5" becomes "12." and "7" becomes "0"; the listener fires even when the text
     * was already "0".
     */
    private fun deleteLastChar() {
        if (inputText.length > 1)
            inputText = inputText.substring(0, inputText.length - 1)
        else
            inputText = "0"
        textChangeListener?.invoke(inputText)
    }

    private fun appendInput(input: String) {
        // no more input once the decimal part is full
        if (inputText.contains('.') && inputText.indexOf('.') <= inputText.length - 1 - maxDecimals) return
        if (input == "." && inputText.contains('.')) return
        // "0" plus "5" gives "5", "0" plus "0" stays "0", and "0" plus "." gives "0.".
        if (inputText == "0" && input != ".")
            inputText = input
        else
            inputText += input
        textChangeListener?.invoke(inputText)
    }

    init {
        for ((index, id) in digitIds.withIndex()) {
            val view =
                if (index != 11) {
                    TextView(context).also {
                        it.id = id
                        it.gravity = Gravity.CENTER
                        it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                        // The point key shows both separators but always inserts ".".
                        it.text = if (index == 9) ". ," else if (index == 10) "0" else "${index + 1}"
                        if (index == 9) {
                            it.setOnClickListener { appendInput(".") }
                            it.setTextColor(Color.parseColor("#4e7a7f"))
                        } else {
                            it.setTextColor(Color.BLACK)
                            if (index == 10)
                                it.setOnClickListener { appendInput("0") }
                            else
                                it.setOnClickListener { appendInput("${index + 1}") }
                        }
                    }
                } else {
                    ImageView(context).also {
                        it.id = id
                        it.scaleType = android.widget.ImageView.ScaleType.CENTER
                        it.setImageResource(R.drawable.ic_delete)
                        it.setOnClickListener { deleteLastChar() }
                    }
                }

            // Ripple feedback is added to every cell, including the delete icon.
            view.addRipple()

            // 3x4 grid: columns chained horizontally, rows chained vertically
            view.layoutParams = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(0, 0).also {
                // The column is index mod 3; for example, index 4 is in the middle column, chained
                // between ids 3 and 5.
                when (index % 3) {
                    0 -> {
                        it.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                        it.rightToLeft = digitIds[index + 1]
                    }
                    1 -> {
                        it.leftToRight = digitIds[index - 1]
                        it.rightToLeft = digitIds[index + 1]
                    }
                    2 -> {
                        it.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                        it.leftToRight = digitIds[index - 1]
                    }
                }
                when {
                    // Rows come from index ranges; for example, index 4 sits below id 1 and above
                    // id 7, and only the last row anchors to the parent bottom.
                    index < 3 -> {
                        it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                        it.bottomToTop = digitIds[index + 3]
                    }
                    index < 9 -> {
                        it.topToBottom = digitIds[index - 3]
                        it.bottomToTop = digitIds[index + 3]
                    }
                    else -> {
                        it.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                        it.topToBottom = digitIds[index - 3]
                    }
                }
            }

            addView(view)
        }
    }
}
