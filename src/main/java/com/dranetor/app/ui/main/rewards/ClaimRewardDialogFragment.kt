/*
 * Builds an AlertDialog from the PaymentLoyaltyStatus passed through newInstance, showing the
 * remaining reward amount and a claim button. onCreateDialog reads the status back from the
 * fragment arguments. When no social part of the reward remains, it swaps the title, task text and
 * icon. It labels the amount by the status's creation time. Pressing claim hands the status to
 * claimListener, if set, and then dismisses.
 */
package com.dranetor.app.ui.main.rewards

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.dranetor.app.R
import com.dranetor.app.api.loyalty.PaymentLoyaltyStatus
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.toFixed

class ClaimRewardDialogFragment : DialogFragment() {
    /**
     * Held only on this instance and not in the arguments Bundle, so a fragment rebuilt from its
     * arguments starts with it null.
     */
    var claimListener: ((PaymentLoyaltyStatus) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_claim_reward, null, false)
        // A missing status throws, so this dialog works only when the arguments carry
        // "loyaltyStatus", as newInstance sets them.
        val paymentLoyaltyStatus = requireArguments().getParcelable<PaymentLoyaltyStatus>("loyaltyStatus")
        ?: throw Exception("")

        // "web_shop" stores check socialrating_amount and every other store type checks
        // photo_amount; a null amount counts as 0.0, so a null or zero amount gives false.
        val hasSocialFollow = when (paymentLoyaltyStatus.store_type) {
            "web_shop" -> (paymentLoyaltyStatus.remaining.socialrating_amount?.toDouble() ?: 0.0) > 0.0
            else -> (paymentLoyaltyStatus.remaining.photo_amount?.toDouble() ?: 0.0) > 0.0
        }

        // The layout's texts and icon are replaced only when no social part remains.
        if (!hasSocialFollow) {
            contentView.findViewById<TextView>(R.id.title_text)
                .also { titleText ->
                titleText.text = getString(R.string.claim_the_remaining_reward)
            }
            contentView.findViewById<TextView>(R.id.task_text)
                .also { taskTexkt ->
                taskTexkt.text = getString(R.string.with_one_short_and_simple_task)
            }
            contentView.findViewById<ImageView>(R.id.icon)
                .also { icon ->
                icon.setImageResource(R.drawable.ic_claim_other_half)
            }
        }

        val rewardType: String = when {
            // created.time is compared with eliActiveCutoff times 1000; with a cutoff of 1000, a
            // time of 1,000,001 gives "GoC", while 1,000,000 or less gives "ELI".
            paymentLoyaltyStatus.created.time > AppPrefs.eliActiveCutoff * 1000 -> "GoC"
            else -> "ELI"
        }
        contentView.findViewById<TextView>(R.id.reward_amount)
            .also { rewardAmount ->
            rewardAmount.text =
                paymentLoyaltyStatus.remainingAmount.toFixed(2) + " " + rewardType
        }


        contentView.findViewById<ImageView>(R.id.close).also {
            it.setOnClickListener { dismiss() }
        }

        contentView.findViewById<TextView>(R.id.button_claim).also { buttonClaim ->
            buttonClaim.setOnClickListener {
                // The listener runs before dismiss(). With no listener set, the button only calls dismiss().
                claimListener?.invoke(paymentLoyaltyStatus)
                dismiss()
            }
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setView(contentView)
            .create()

        // The dialog window gets the rounded drawable as its background in place of the default
        // one.
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_rounded_15dp)

        return dialog
    }

    companion object {
        fun newInstance(paymentLoyaltyStatus: PaymentLoyaltyStatus): ClaimRewardDialogFragment {
            val fragment = ClaimRewardDialogFragment().apply {
                // Stored under the key that onCreateDialog reads, so the status survives fragment
                // recreation along with the arguments.
                arguments = bundleOf("loyaltyStatus" to paymentLoyaltyStatus)
            }

            return fragment
        }
    }
}
