/*
 * Confirms an uploaded receipt and shows the reward from the "eli_earned" argument, formatted by
 * toFixed(decimals = 2) with a GoC suffix. The close button calls the parent Callback's onConfirm,
 * and the claim-more button calls its onCancel2, both through the listener classes.
 */
package com.dranetor.app.ui.loyalty.receipt

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.ui.loyalty.Callback
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.toFixed

class ReceiptUploadedFragment : BaseFragment() {

    override val layoutId
        get() = R.layout.fragment_receipt_uploaded

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        val title = view.findViewById<TextView>(R.id.title)
        val layoutParams = title.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin += requireActivity().getStatusBarHeight()
        title.layoutParams = layoutParams

        // Bundle.getDouble gives 0.0 for a missing key, so eliEarned is null only when there are
        // no arguments at all; the text then reads "null GoC".
        val eliEarned = arguments?.getDouble("eli_earned")
        val amount = requireView().findViewById<TextView>(R.id.reward_amount)
        amount.text = "${eliEarned?.toFixed(decimals = 2)} GoC"

        val callback = findParent<Callback>()

        requireView().findViewById<Button>(R.id.close_button)
            .setOnClickListener(CloseClickListener(callback))

        requireView().findViewById<Button>(R.id.claim_more_button)
            .setOnClickListener(ClaimMoreClickListener(callback))
    }
}
