/*
 * Restyles and animates the label list that a floating action button opens into. After the base
 * class builds its rows, initAfterRFABHelperBuild turns off clipping, widens the list, and gives
 * each row's icon a circular background with a shadow, sized and aligned to the main button. The
 * two animator hooks add a slide and a fade for each row to the shared AnimatorSet. Rows leave to
 * the left on collapse and come back from the left on expand.
 */
package com.dranetor.app.ui.main

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dranetor.app.ElipayApplication
import com.dranetor.app.R
import com.dranetor.app.util.dp
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton
import com.wangjie.rapidfloatingactionbutton.constants.RFABSize
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList
import com.wangjie.rapidfloatingactionbutton.util.RFABShape
import com.wangjie.rapidfloatingactionbutton.util.RFABViewUtil
import com.wangjie.rapidfloatingactionbutton.widget.CircleButtonDrawable
import com.wangjie.rapidfloatingactionbutton.widget.CircleButtonProperties

class AnimatedLabelListContent(context: Context) :
        RapidFloatingActionContentLabelList(context) {

    /**
     * Reads the base class's private contentView field through reflection, each time it is called.
     */
    private fun getContentView(): LinearLayout {
        val f = RapidFloatingActionContentLabelList::class.java
                .getDeclaredField("contentView")
        f.setAccessible(true)
        return f.get(this) as LinearLayout
    }

    /**
     * Calls super first so the rows already exist. The listener must also be set before this runs,
     * because each loop pass asks it for the main button.
     */
    override fun initAfterRFABHelperBuild() {
        super.initAfterRFABHelperBuild()

        // Clipping is off on this view and on the list, so icon shadows and rows that slide past
        // the bounds are not cut off.
        clipChildren = false
        clipToPadding = false
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT

        getContentView().setClipChildren(false)
        getContentView().clipToPadding = false
        getContentView().layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT

        val count = getContentView().childCount

        for(i in 0 until count) {
            val labelItem = getContentView().getChildAt(i)
            val iconIv = RFABViewUtil.obtainView(labelItem, R.id.rfab__content_label_list_icon_iv) as ImageView
            val labelTv = RFABViewUtil.obtainView(labelItem, R.id.rfab__content_label_list_label_tv) as TextView

            // Its real pixel size, read below, sets the icon's width, height and side margin.
            val newIconSize = CircleButtonProperties()
                .setStandardSize(RFABSize.NORMAL)
                .setShadowColor(Color.parseColor("#336EA2B7"))
                .setShadowRadius(2.dp)
                .setShadowDx(0)
                .setShadowDy(4.dp)

            val labelTvLp = labelTv.layoutParams as ViewGroup.MarginLayoutParams
            labelTvLp.rightMargin = -5.dp
            labelTv.layoutParams = labelTvLp
            labelTv.textSize = 15.0f
            labelTv.letterSpacing = -0.002f

            val bg = CircleButtonDrawable(
                    context,
                    newIconSize,
                    ContextCompat.getColor(context, R.color.greenyBlue)
            )

            // The same drawable is used for the normal and pressed states, so a tap shows no color
            // change.
            val d = RFABShape.selectorClickSimple(bg, bg)
            RFABViewUtil.setBackgroundDrawable(iconIv, d)

            val std2Px: Int = newIconSize.getRealSizePx(context)

            val btn: RapidFloatingActionButton = onRapidFloatingActionListener.obtainRFAButton()
            // Centers the smaller icon under the main button: a 70 px button and a 56 px icon give
            // a 7 px right margin.
            val btnStd2Px: Int = btn.rfabProperties.getRealSizePx(context)

            (iconIv.layoutParams as LinearLayout.LayoutParams).rightMargin = (btnStd2Px - std2Px) / 2
            (iconIv.layoutParams as LinearLayout.LayoutParams).width = std2Px
            (iconIv.layoutParams as LinearLayout.LayoutParams).height = std2Px

            // A negative bottom margin makes each row overlap the next by 5dp. The last row keeps
            // its margin.
            if (i != getContentView().childCount - 1) {
                val labelLp = labelItem.layoutParams as LinearLayout.LayoutParams
                labelLp.bottomMargin = -5.dp
                labelItem.layoutParams = labelLp
            }

            // The padding is half the shadow offset plus 15dp, so the glyph stays inside the
            // visible circle. FIT_CENTER scales it into the space left.
            val iconPadding = newIconSize.shadowOffsetHalf + 15.dp
            iconIv.scaleType = ImageView.ScaleType.FIT_CENTER
            iconIv.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
            iconIv.elevation = 4.0f
        }
    }

    /**
     * Called by FabController before it adds its own button animators to the same set.
     */
    override fun onCollapseAnimator(animatorSet: AnimatorSet) {
        val count = getContentView().childCount
        val dm = DisplayMetrics()
        val wm = ContextCompat.getSystemService(
                ElipayApplication.instance, WindowManager::class.java)!!
        wm.defaultDisplay.getMetrics(dm)
        val screenWidth = dm.widthPixels
        // to left

        for (i in 0 until count) {
            // Screen width plus root view width moves a row fully past the left edge: a 1080 px
            // screen and a 1080 px root give -2160 px.
            val xTranslation = -(screenWidth + rootView.width).toFloat()
            val contentItem = getContentView().getChildAt(i)
            // The delay grows with the row index and the row count. With 3 rows the delays are 0,
            // 60 and 120 ms.
            val curDelay = (count * i * 20).toLong()
            val anim = ObjectAnimator.ofFloat(contentItem, "translationX", 0f, xTranslation)
            val animAlpha = ObjectAnimator.ofFloat(contentItem, "alpha", 1f, 0f)

            animAlpha.startDelay = curDelay
            anim.startDelay = curDelay
            // Duration and interpolator set on the AnimatorSet apply to all its children, so every
            // row runs 300 ms with a curve that backs up before leaving.
            animatorSet.duration = 300
            animatorSet.interpolator = AnticipateInterpolator(1f)
            animatorSet.playTogether(anim, animAlpha)
        }
    }

    /**
     * Mirrors the collapse with the same offsets and delays. Rows slide from off-screen to 0 and
     * fade in, overshooting slightly before they settle.
     */
    override fun onExpandAnimator(animatorSet: AnimatorSet) {
        val count = getContentView().childCount
        val dm = DisplayMetrics()
        val wm = ContextCompat.getSystemService(
                ElipayApplication.instance, WindowManager::class.java)!!
        wm.defaultDisplay.getMetrics(dm)
        val screenWidth = dm.widthPixels
        // from left
        val tweenDuration: Long = 300
        for (i in 0 until count) {
            val xTranslation = -(screenWidth + rootView.width).toFloat()
            val contentItem = getContentView().getChildAt(i)
            val curDelay = (count * i * 20).toLong()
            val anim = ObjectAnimator.ofFloat(contentItem, "translationX", xTranslation, 0f)
            anim.startDelay = curDelay


            val animAlpha = ObjectAnimator.ofFloat(contentItem, "alpha", 0f, 1f)

            animAlpha.startDelay = curDelay
            animatorSet.duration = tweenDuration
            animatorSet.interpolator = OvershootInterpolator(1f)
            animatorSet.playTogether(anim, animAlpha)
        }
    }

}
