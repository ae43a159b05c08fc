/*
 * Shows a dialog with a reward amount, an amount already claimed and a cashback percentage, all
 * read from the arguments that newInstance packs. onCreateDialog inflates the custom layout and
 * fills its texts. It then looks for a PaymentDialogListener among its parent fragments, the
 * activity and the context. The claim and claim-later buttons call that listener and then dismiss,
 * while the close icon only dismisses.
 */
package com.dranetor.app.ui.payment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.api.loyalty.RewardAmount
import com.dranetor.app.util.toFixed

class ClaimMoreDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(
            R.layout.payment_dialog_claim_more,
            null,
            false
        )


        // Назначаем обработчики кликов
        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        // The keys must match those set in newInstance; Bundle.getDouble returns 0.0 for a missing
        // key, so an absent amount shows as zero rather than failing.
        val rewardAmount = requireArguments().getDouble("amount")
        val claimedAmount = requireArguments().getDouble("claimedAmount")
        val rewardPercent = requireArguments().getParcelable<RewardAmount>("rewardPercent")
        view.findViewById<TextView>(R.id.reward_amount).text =
            rewardAmount.toFixed(2) + " GoC"
        view.findViewById<TextView>(R.id.claimed_reward).text =
            "+" + claimedAmount.toFixed(2) + " GoC"
        // The fraction is scaled to a percent, and trailing zeros and the separator are stripped:
        // if toFixed(2) gives "1.50" the text gets "1.5", and "1.00" gives "1". A null
        // rewardPercent falls back to 0.0, which ends as "0".
        view.findViewById<TextView>(R.id.claim_info_text).text =
            getString(
                R.string._1_of_purchase_price,
                ((rewardPercent?.initial_cashback_percentage
                    ?: 0.0) * 100).toFixed(2).trimEnd('0').trimEnd('.').trimEnd(','))

        // Поднимаемся по родительским фрагментам; когда предки закончились, берём активити или контекст
        var ancestor: Fragment? = parentFragment
        var found: Any? = ancestor
        // The direct parent is checked first, then each higher ancestor up to the top-level one.
        // If that one does not match either, the activity and then the context are tried. If
        // nothing matches, the listener is null and the buttons only dismiss.
        while (found !is PaymentDialogListener) {
            ancestor = ancestor?.parentFragment
            found = ancestor
            // The loop keeps going while the new ancestor has its own parent, so the climb stops
            // at the top-level fragment. A null ancestor also falls through to the activity
            // lookup.
            if (found is PaymentDialogListener || ancestor?.parentFragment != null) continue
            found = activity as? PaymentDialogListener ?: context as? PaymentDialogListener
            break
        }
        // At this point found is either a listener or null, so the nullable cast cannot fail.
        val listener = found as PaymentDialogListener?

        view.findViewById<TextView>(R.id.button_claim).setOnClickListener {
            listener?.onClaim()
            dismiss()
        }


        view.findViewById<TextView>(R.id.button_claim_later).setOnClickListener {
            listener?.onClaimLater()
            dismiss()
        }




        val dialog = AlertDialog.Builder(requireContext())
            .setView(view) // Устанавливаем кастомный макет
            .create()

        // The window background is replaced by the rounded drawable; the safe call skips this if
        // the dialog has no window.
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_rounded_15dp)

        return dialog
    }

    companion object {
        /**
         * Packs the three values under the keys onCreateDialog reads back; rewardPercent goes in
         * as a Parcelable and is read with getParcelable.
         */
        fun newInstance(
            amount: Double,
            claimedAmount: Double,
            rewardPercent: RewardAmount
        ): ClaimMoreDialog {
            return ClaimMoreDialog().apply {
                arguments = bundleOf(
                    "amount" to amount,
                    "claimedAmount" to claimedAmount,
                    "rewardPercent" to rewardPercent
                )
            }
        }
    }


}
