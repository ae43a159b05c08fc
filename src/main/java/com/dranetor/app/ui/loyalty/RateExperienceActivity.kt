/*
 * Shows a two-page screen where the user rates a payment by swiping between a happy and an angry
 * mood, then sees the reward. inflateView stacks both layouts in one ViewSwitcher, so every
 * findViewById on the activity reaches views of either page. onTouchEvent measures horizontal
 * swipes and calls toggleBackground, which flips happy and crossfades the mood views. The done
 * button sends happy as a 1 or 0 rating, waits briefly, then either finishes with a result code or
 * fills in the summary page. Launcher.start writes the extras every later step reads.
 */
package com.dranetor.app.ui.loyalty

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.constraintlayout.widget.ConstraintLayout

import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.show
import com.dranetor.app.util.dp
import com.dranetor.app.util.toFixed
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar

import kotlinx.coroutines.delay

import kotlin.math.abs

/**
 * Two pages live in one ViewSwitcher: child 0 is the rating screen, child 1 the reward summary.
 * Extras read here must use the keys written in start.
 */
class RateExperienceActivity : CoroutineAwareActivity() {
    /**
     * Holds both pages; switching displayedChild between 0 and 1 is the only page navigation.
     */
    private lateinit var mainView: ViewSwitcher
    /**
     * Starts as happy and is flipped only by toggleBackground; it is read when the rating is sent.
     */
    private var happy = true
    /**
     * X position from the last ACTION_DOWN, compared against the ACTION_UP position to detect a
     * swipe.
     */
    private var downX = 0f
    /**
     * Crossfades two backgrounds and two smileys over 300 ms so only the current mood's pair ends
     * fully visible. When happy_bg is absent it returns before touching happy, so the stored mood
     * and the visuals stay in step.
     */
    private fun toggleBackground() {
        if (findViewById<View?>(R.id.happy_bg) == null) return
        happy = !happy
        if (happy) {
            ObjectAnimator.ofFloat(
                findViewById<View>(R.id.happy_bg),
                "alpha",
                1f
            ).apply { duration = 300 }.start()
            ObjectAnimator.ofFloat(
                findViewById<View>(R.id.angry_bg),
                "alpha",
                0f
            ).apply { duration = 300 }.start()

            ObjectAnimator.ofFloat(
                findViewById<ImageView>(R.id.happy_smiley),
                "alpha",
                1f
            ).apply { duration = 300 }.start()
            ObjectAnimator.ofFloat(
                findViewById<ImageView>(R.id.angry_smiley),
                "alpha",
                0f
            ).apply { duration = 300 }.start()
        } else {
            ObjectAnimator.ofFloat(
                findViewById<View>(R.id.happy_bg),
                "alpha",
                0f
            ).apply { duration = 300 }.start()
            ObjectAnimator.ofFloat(
                findViewById<View>(R.id.angry_bg),
                "alpha",
                1f
            ).apply { duration = 300 }.start()

            ObjectAnimator.ofFloat(
                findViewById<ImageView>(R.id.happy_smiley),
                "alpha",
                0f
            ).apply { duration = 300 }.start()
            ObjectAnimator.ofFloat(
                findViewById<ImageView>(R.id.angry_smiley),
                "alpha",
                1f
            ).apply { duration = 300 }.start()
        }
    }

    /**
     * Makes done_button clickable again, undoing the disable in its click handler, before the base
     * hook runs.
     */
    override fun onLaunchFinished() {
        findViewById<Button>(R.id.done_button).isClickable = true
        super.onLaunchFinished()
    }

    fun inflateView() {
        mainView = ViewSwitcher(this).apply {
            val inflater = LayoutInflater.from(context)
            addView(inflater.inflate(R.layout.activity_rate_experience, this, false))
            addView(inflater.inflate(R.layout.fragment_receipt_uploaded, this, false))
        }
        setContentView(mainView)
        extendUnderStatusBar()
        setLightStatusBar(true)

        // The content is drawn under the status bar, so the icon's top padding becomes the status
        // bar height plus 3 dp.
        findViewById<ImageView>(R.id.close_icon).apply {
            setPadding(paddingLeft, (getStatusBarHeight() + 3.dp), paddingRight, paddingBottom)
        }.setOnClickListener {
            onBackPressed()
        }
        // Shifts the rating text below the status bar by adding its height to the existing top
        // margin.
        findViewById<TextView>(R.id.rate_text).apply {
            val lp = layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin += getStatusBarHeight()
            layoutParams = lp
        }

        // The lookup is scoped to main_container, so only the title inside that container gets the
        // extra margin.
        findViewById<ConstraintLayout>(R.id.main_container)
            .findViewById<TextView>(R.id.title).apply {
                val lp = layoutParams as ViewGroup.MarginLayoutParams
                lp.topMargin += getStatusBarHeight()
                layoutParams = lp
            }

        val claimedEli = intent.getDoubleExtra("claimedEli", 0.0)
        findViewById<TextView>(R.id.reward_amount).apply {
            text = "${claimedEli.toFixed(2)} GoC"
        }

        findViewById<android.widget.Button>(R.id.close_button).setOnClickListener {
            finish()
        }

        // Returns to the rating page; child 0 is the first layout added in inflateView.
        findViewById<android.widget.Button>(R.id.claim_more_button).setOnClickListener {
            mainView.displayedChild = 0
        }

        // Fades in copy_button_container and disables this button before the request, so a second
        // tap cannot send another rating while the coroutine runs.
        findViewById<Button>(R.id.done_button).setOnClickListener {
            ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.copy_button_container), "alpha", 1f).setDuration(150).start()
            findViewById<Button>(R.id.done_button).isClickable = false
            launchSafe {
                // The rating is 1 for happy and 0 for angry; a missing payment_id extra sends 0.
                ElipayApi.loyalty.sendPaymentRating(intent.getIntExtra("payment_id", 0), if (happy) 1 else 0)

                delay(300)

                // The default here is true, while start defaults to false. In web shop mode the
                // screen ends with result code RESULT_FIRST_USER + 1.
                if (intent.getBooleanExtra("webShop", true)) {
                    setResult(Activity.RESULT_FIRST_USER + 1)
                    finish()
                } else {
                    // On the summary page, close now sets the result code before finishing,
                    // replacing the plain finish listener from setup.
                    mainView.displayedChild = 1
                    val claimedEli = intent.getDoubleExtra("claimedEli", 0.0)
                    val remainingClaim = intent.getDoubleExtra("remainingClaim", 0.0)
                    findViewById<android.widget.Button>(R.id.close_button).setOnClickListener {
                        setResult(Activity.RESULT_FIRST_USER + 1)
                        finish()
                    }

                    val claimMoreButton = findViewById<android.widget.Button>(R.id.claim_more_button)

                    claimMoreButton.show(true)

                    val partial = intent.getBooleanExtra("partialClaim", false)

                    // A partial claim shows only remainingClaim. A full claim shows the sum, for
                    // example claimedEli 2.0 plus remainingClaim 3.0 gives 5.0 before formatting.
                    if (partial) {
                        findViewById<TextView>(R.id.subtitle).apply {
                            text = getString(R.string.second_half_of_the_reward)
                        }

                        findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_claim_other_half)

                        findViewById<TextView>(R.id.reward_amount).apply {
                            text = "${remainingClaim.toFixed(2)} GoC"
                        }
                    } else {
                        findViewById<TextView>(R.id.subtitle).apply {
                            text = getString(R.string.full_reward)
                        }

                        findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.rewards_icon_big)

                        findViewById<android.widget.Button>(R.id.close_button).apply {
                            text = getString(R.string.done)
                        }
                        findViewById<TextView>(R.id.reward_amount).apply {
                            text = "${(claimedEli + remainingClaim).toFixed(2)} GoC"
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses default back handling on the summary page or for a partial claim. Otherwise, with
     * claimedEli above 0, it jumps to the summary without sending a rating; with claimedEli 0.0 it
     * just finishes.
     */
    override fun onBackPressed() {
        if (mainView.displayedChild == 1 || intent.getBooleanExtra("partialClaim", false)) {
            super.onBackPressed()
            return
        }
        if (intent.getDoubleExtra("claimedEli", 0.0) > 0.0) {
            mainView.displayedChild = 1
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inflateView()
    }

    /**
     * Any horizontal travel over 100 px between down and up toggles the mood in either direction.
     * The event is always passed on to super afterwards.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (findViewById<View?>(R.id.happy_bg) == null) return super.onTouchEvent(event)
        val x = event.x
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
            }
            MotionEvent.ACTION_UP -> {
                val deltaX = x - downX
                val deltaXAbsolute: Float = abs(deltaX)
                if (deltaXAbsolute > 100) {
                    toggleBackground()
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Partial and web shop mode both default to false. Amounts, payment id and flags travel only
     * as intent extras.
     */
    companion object Launcher {
        fun start(activity: Activity, paymentId: Int, claimedEli: Double, remainingEli: Double, partial: Boolean = false, webShop: Boolean = false) {
            val intent = Intent(activity, RateExperienceActivity::class.java).apply {
                putExtra("payment_id", paymentId)
                putExtra("claimedEli", claimedEli)
                putExtra("partialClaim", partial)
                putExtra("remainingClaim", remainingEli)
                putExtra("webShop", webShop)
            }
            // Request code 2; the paths after rating that set a result return RESULT_FIRST_USER +
            // 1 to the caller.
            activity.startActivityForResult(intent, 2)
        }
    }
}
