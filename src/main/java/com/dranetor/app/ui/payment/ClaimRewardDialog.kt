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
import com.dranetor.app.util.toFixed

/**
 * This dialog shows only the remaining reward. Its buttons report to the nearest
 * PaymentDialogListener and then close the dialog.
 */
class ClaimRewardDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(
            R.layout.payment_dialog_claim_reward,
            null,
            false
        )

        // getDouble gives 0.0 for a missing key.
        val rewardAmount = requireArguments().getDouble("amount")

        view.findViewById<TextView>(R.id.reward_amount).text =
            rewardAmount.toFixed(2) + " GoC"

        // Назначаем обработчики кликов
        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }


        // Поднимаемся по родительским фрагментам; когда предки закончились, берём активити или контекст
        var ancestor: Fragment? = parentFragment
        var found: Any? = ancestor
        // The direct parent is checked first, then each higher ancestor up to the top-level one.
        // Once no ancestor is left, the activity and then the context are tried. With no match,
        // the buttons only dismiss.
        while (found !is PaymentDialogListener) {
            ancestor = ancestor?.parentFragment
            found = ancestor
            if (ancestor != null) continue
            found = activity as? PaymentDialogListener ?: context as? PaymentDialogListener
            break
        }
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

        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_rounded_15dp)

        return dialog
    }

    companion object {
        /**
         * The "amount" key must match the one read in onCreateDialog.
         */
        fun newInstance(
            amount: Double
        ): ClaimRewardDialog {
            return ClaimRewardDialog().apply {
                arguments = bundleOf(
                    "amount" to amount,
                )
            }
        }
    }




}
