/*
 * Acts as the listener that links the floating button layout, the button and its expandable
 * content. attach wires all three to this object, then uses reflection to give the content the
 * listener and to run its post-build setup, which needs that listener. On expand or collapse, the
 * shared animator set first gets the content's and the button's animators. It then gets a value
 * animator that recolors the plus icon and the button fill on each frame by writing private button
 * fields and rebuilding the button. Clicks and toggle requests go straight to the layout.
 */
package com.dranetor.app.ui.main

import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.Drawable
import com.dranetor.app.R
import com.dranetor.app.util.getColorCompat
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionContent
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout
import com.wangjie.rapidfloatingactionbutton.listener.OnRapidFloatingActionListener

class FabController(
    rfaLayout: RapidFloatingActionLayout,
    rfaBtn: RapidFloatingActionButton,
    rfaContent: RapidFloatingActionContent
) : OnRapidFloatingActionListener  {
    private val layout = rfaLayout
    private val button = rfaBtn
    private val content = rfaContent
    private val argbEvaluator: ArgbEvaluator = ArgbEvaluator()

    /**
     * The order matters: the content's listener must be set before initAfterRFABHelperBuild,
     * because content such as AnimatedLabelListContent asks the listener for the button there.
     * Returns this so calls can be chained.
     */
    fun attach() : FabController {
        layout.setOnRapidFloatingActionListener(this)
        button.setOnRapidFloatingActionListener(this)
        layout.setContentView(content)

        // sets the listener on the content via reflection
        val setContentListener = RapidFloatingActionContent::class.java
            .getDeclaredMethod(
                "setOnRapidFloatingActionListener",
                OnRapidFloatingActionListener::class.java)
        setContentListener.setAccessible(true)
        setContentListener.invoke(content, this)

        val builder = RapidFloatingActionContent::class.java.getDeclaredMethod("initAfterRFABHelperBuild")
        builder.setAccessible(true)
        builder.invoke(content)

        return this
    }

    /**
     * Writes the library's private drawable and color fields, then build() redraws the button with
     * them. Normal and pressed are both set to color, so a press shows no other shade.
     */
    fun setButtonStyle(drawable: Drawable?, color: Int) {
        val drawableBtn = button
        val buttonDrawableRef = RapidFloatingActionButton::class.java.getDeclaredField("buttonDrawable")
        buttonDrawableRef.setAccessible(true)
        buttonDrawableRef.set(drawableBtn, drawable)

        val normalColorRef = RapidFloatingActionButton::class.java.getDeclaredField("normalColor")
        normalColorRef.setAccessible(true)
        normalColorRef.set(drawableBtn, color)

        val pressedColorRef = RapidFloatingActionButton::class.java.getDeclaredField("pressedColor")
        pressedColorRef.setAccessible(true)
        pressedColorRef.set(drawableBtn, color)

        drawableBtn.build()
    }

    override fun collapseContent() {
        layout.collapseContent()
    }

    override fun expandContent() {
        layout.expandContent()
    }

    override fun obtainRFAButton(): RapidFloatingActionButton {
        return button
    }

    override fun obtainRFAContent(): RapidFloatingActionContent {
        return content
    }

    override fun obtainRFALayout(): RapidFloatingActionLayout {
        return layout
    }

    override fun onCollapseAnimator(animatorSet: AnimatorSet) {
        content.onCollapseAnimator(animatorSet)
        button.onCollapseAnimator(animatorSet)

        val btnContext = button.context
        // The duration is read after the content and the button have added their animators, so
        // this one runs for the set's length alongside them.
        val anim = ValueAnimator.ofFloat(0.0f, 1.0f)
        anim.duration = animatorSet.duration
        anim.addUpdateListener { animation ->
            val drawable = btnContext.getDrawable(R.drawable.thin_plus)
            drawable?.let{ d ->
                d.setTint(
                    argbEvaluator.evaluate(
                        animation!!.animatedFraction,
                        btnContext.getColorCompat(R.color.greenyBlue), -1) as Int)
            }

            // The button fill blends from #e0f8fc to greenyBlue. At fraction 0.5 it is halfway
            // between them.
            val newBtnColor = argbEvaluator.evaluate(
                animation.animatedFraction,
                Color.parseColor("#e0f8fc"), btnContext.getColorCompat(R.color.greenyBlue)) as Int

            setButtonStyle(
                drawable,
                newBtnColor
            )
        }

        animatorSet.playTogether(anim)
    }

    /**
     * The reverse of collapse: the tint goes from white to greenyBlue and the fill from greenyBlue
     * to #e0f8fc. Expanding ends with a light button and a colored plus.
     */
    override fun onExpandAnimator(animatorSet: AnimatorSet) {
        content.onExpandAnimator(animatorSet)
        button.onExpandAnimator(animatorSet)

        val btnContext = button.context
        val anim = ValueAnimator.ofFloat(0.0f, 1.0f)
        anim.duration = animatorSet.duration
        anim.addUpdateListener { animation ->
            val drawable = btnContext.getDrawable(R.drawable.thin_plus)
            drawable?.let{ d ->
                d.setTint(
                    argbEvaluator.evaluate(
                        animation!!.animatedFraction,
                        -1, btnContext.getColorCompat(R.color.greenyBlue)) as Int)
            }

            val newBtnColor = argbEvaluator.evaluate(
                animation.animatedFraction,
                btnContext.getColorCompat(R.color.greenyBlue), Color.parseColor("#e0f8fc")) as Int

            setButtonStyle(
                drawable,
                newBtnColor
            )
        }

        animatorSet.playTogether(anim)
    }

    /**
     * A click on the main button and an explicit toggle both switch the layout between expanded
     * and collapsed.
     */
    override fun onRFABClick() {
        layout.toggleContent()
    }

    override fun toggleContent() {
        layout.toggleContent()
    }
}
