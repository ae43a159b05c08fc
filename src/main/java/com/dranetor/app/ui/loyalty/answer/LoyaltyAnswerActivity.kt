/*
 * Hosts the loyalty question flow in a navigation graph and reports its outcome to the caller
 * through the result code. It starts on the question screen. It moves to the sent screen either
 * after an answer is sent (onRetry) or on the first back press. It finishes with result 0, 1 or 2,
 * depending on which callback ends it, and sentShown records whether the sent screen was reached
 * and survives recreation.
 */
package com.dranetor.app.ui.loyalty.answer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import com.dranetor.app.R
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.loyalty.Callback

class LoyaltyAnswerActivity : CoroutineAwareActivity(),
    AnswerCallback,
    Callback, RetryCallback {

    /**
     * Result codes: 1 here, 2 from onConfirm, and 0 from onAnswerConfirmed and from a finishing
     * back press.
     */
    override fun onCancel2() {
        setResult(1)
        finish()
    }

    override fun onConfirm() {
        setResult(2)
        finish()
    }

    override fun onAnswerConfirmed() {
        setResult(0)
        finish()
    }

    /**
     * Navigates to the question screen and forwards payment_id, which is 0 if the launch lacked
     * it. It runs at a fresh start and from the activate and claim-more buttons.
     */
    override fun onDismissed() {
        val nc = findNavController(R.id.main_view)
        val bundle = bundleOf(
            "payment_id" to intent.getIntExtra("payment_id", 0)
        )
        nc.navigate(R.id.questionAnswerFragment, bundle)
    }

    /**
     * Set once the sent screen is shown, so the next back press finishes instead of navigating
     * again.
     */
    private var sentShown = false

    /**
     * The first back press without partialClaim shows the sent screen without "full", so it
     * renders the first-reward layout. A second press, or any press with partialClaim, finishes
     * with result 0.
     */
    override fun onBackPressed() {
        if (sentShown || intent.getBooleanExtra("partialClaim", false)) {
            setResult(0)
            finish()
        } else {
            sentShown = true
            val reward: Double = intent.getDoubleExtra("eli_earned", 0.0)
            val nc = findNavController(R.id.main_view)
            val bundle = bundleOf(
                "eli_earned" to reward,
                "eliRemaining" to intent.getDoubleExtra("eliRemaining", 0.0),
                "partialClaim" to intent.getBooleanExtra("partialClaim", false)
            )
            nc.navigate(R.id.answerSentFragment, bundle)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer_question)
        // A fresh start begins on the question screen; a restored one keeps its back stack.
        if (savedInstanceState == null) {
            onDismissed()
        } else {
            sentShown = savedInstanceState.getBoolean("sentShown", false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("sentShown", sentShown)
    }

    /**
     * Runs after an answer is sent and shows the sent screen as full: with eli_earned 1.5 and
     * eliRemaining 2.0 it passes a total of 3.5.
     */
    override fun onRetry() {
        sentShown = true
        val reward: Double = intent.getDoubleExtra("eli_earned", 0.0)
        val remaining: Double = intent.getDoubleExtra("eliRemaining", 0.0)
        val nc = findNavController(R.id.main_view)
        val bundle = bundleOf(
            "eli_earned" to reward + remaining,
            "eliRemaining" to intent.getDoubleExtra("eliRemaining", 0.0),
            "full" to true,
            "partialClaim" to intent.getBooleanExtra("partialClaim", false)

        )
        nc.navigate(R.id.answerSentFragment, bundle)
    }

    companion object Launcher {
        /**
         * The extras are read back by onDismissed, onBackPressed and onRetry, and the caller
         * receives the result under request code 3.
         */
        fun start(
            activity: Activity, paymentId: Int, eliAmount: Double? = null,
            eliRemaining: Double? = null,
            noAnimation: Boolean = false, partialClaim: Boolean = false
        ) {
            val intent = Intent(activity, LoyaltyAnswerActivity::class.java)

            intent.putExtra("payment_id", paymentId)

            intent.putExtra("eli_earned", eliAmount)
            intent.putExtra("eliRemaining", eliRemaining)
            intent.putExtra("partialClaim", partialClaim)
            if (noAnimation) intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION

            activity.startActivityForResult(intent, 3)
        }
    }
}
