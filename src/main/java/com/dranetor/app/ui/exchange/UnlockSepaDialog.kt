/*
 * Reuses the KYC unlock layout, replacing its texts and image to prompt the user to buy a euro
 * token via SEPA first. The close icon only dismisses the dialog. The main button opens
 * SepaDepositActivity and then dismisses.
 */
package com.dranetor.app.ui.exchange

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.ui.BaseDialogFragment
import com.dranetor.app.ui.deposit.SepaDepositActivity

class UnlockSepaDialog: BaseDialogFragment() {
    override val viewLayoutId = R.layout.dialog_unlock_kyc

    override fun initView(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.title_text).text = getString(R.string.buy_euro_token_first)
        view.findViewById<TextView>(R.id.subtitle_text).text = getString(R.string.enable_purchase_by_euro_with_sepa)
        view.findViewById<TextView>(R.id.close_button).text = getString(R.string.show_sepa_details)
        view.findViewById<ImageView>(R.id.reward_img).setImageResource(R.drawable.ic_success_1)

        view.findViewById<ImageView>(R.id.close_icon).setOnClickListener {
            dismiss()
        }

        view.findViewById<TextView>(R.id.close_button).setOnClickListener {
            // requireContext is called before dismiss, while the fragment is still attached.
            SepaDepositActivity.launch(requireContext())
            dismiss()
        }
    }

    /**
     * No views are kept in fields beyond initView, so there is nothing to release here.
     */
    override fun releaseViews() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
