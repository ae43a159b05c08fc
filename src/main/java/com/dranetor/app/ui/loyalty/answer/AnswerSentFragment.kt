/*
 * Result screen that reads reward amounts and flags from its arguments and picks one of three
 * layouts: the second half of a partial claim, a full reward, or a first reward with a claim-more
 * button. The done button calls the activity's onConfirm, which finishes it. The claim-more button
 * calls onDismissed, which returns to the question screen.
 */
package com.dranetor.app.ui.loyalty.answer

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.util.hide
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.show
import com.dranetor.app.util.toFixed

class AnswerSentFragment : BaseFragment() {
    override val layoutId = R.layout.fragment_receipt_uploaded

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = findParent<LoyaltyAnswerActivity>()
        // Missing amounts default to 0.0.
        val reward: Double = requireArguments().getDouble("eli_earned", 0.0)
        // An absent "full" reads as false, and onBackPressed never sets it, so that path always
        // lands in the last branch.
        val isFull: Boolean = requireArguments().getBoolean("full")
        val eliRemaining: Double = requireArguments().getDouble("eliRemaining", 0.0)
        val title = view.findViewById<TextView>(R.id.title)

        // Pushes the title below the status bar by adding the bar's height to the layout's
        // existing top margin.
        title.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin += requireActivity().getStatusBarHeight()
        }

        val moreButton = view.findViewById<Button>(R.id.claim_more_button)
        moreButton.hide()
        val closeButton = view.findViewById<Button>(R.id.close_button)
        closeButton.text = this.getString(R.string.done)
        closeButton.setOnClickListener(ExitClickListener(activity))

        // Example: onRetry with eli_earned 1.5, eliRemaining 2.0 and partialClaim true passes
        // eli_earned 3.5 and full true, so this branch shows the 2.0 remainder rather than the 3.5
        // sum.
        if (requireArguments().getBoolean("partialClaim", false) && isFull) {
            view.findViewById<TextView>(R.id.subtitle).text = getString(R.string.second_half_of_the_reward)
            view.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_claim_other_half)
            view.findViewById<TextView>(R.id.reward_amount).text = "${eliRemaining.toFixed(2)} GoC"
        } else if (isFull) {
            view.findViewById<TextView>(R.id.subtitle).text = getString(R.string.full_reward)
            view.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.rewards_icon_big)
            view.findViewById<TextView>(R.id.reward_amount).text = "${reward.toFixed(2)} GoC"
        } else {
            view.findViewById<TextView>(R.id.reward_amount).text = "${reward.toFixed(2)} GoC"
            moreButton.show(true)
        }
        // The listener is bound in every branch, but only the last branch calls show on this
        // button.
        view.findViewById<Button>(R.id.claim_more_button).setOnClickListener(ClaimMoreClickListener(activity))
    }

}
