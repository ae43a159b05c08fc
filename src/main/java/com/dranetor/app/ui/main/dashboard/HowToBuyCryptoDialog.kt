/*
 * Dialog offering two ways to fund a crypto purchase: an in-app buy flow and a SEPA deposit. Each
 * option opens its screen and then dismisses the dialog, and the close icon only dismisses. Card
 * availability is read from AppPrefs once, when the view is built. When cards are off, the card
 * row is hidden and the SEPA button is re-anchored and relabelled.
 */
package com.dranetor.app.ui.main.dashboard

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dranetor.app.R
import com.dranetor.app.ui.BaseDialogFragment
import com.dranetor.app.ui.deposit.SepaDepositActivity
import com.dranetor.app.ui.exchange.BuyCryptoActivity
import com.dranetor.app.util.AppPrefs

class HowToBuyCryptoDialog : BaseDialogFragment() {
    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Without card purchases only the SEPA option is left on screen
        if (!AppPrefs.canUseCreditCard) {
            view.findViewById<ImageView>(R.id.ic_card).visibility = View.GONE
            view.findViewById<AppCompatTextView>(R.id.tv_in_app_buy).visibility = View.GONE
            view.findViewById<TextView>(R.id.in_app_button).visibility = View.GONE
            val sepa_button = view.findViewById<TextView>(R.id.sepa_button)
            // The existing layout params are changed in place. Pinning the left edge to the parent
            // lets the SEPA button take the space freed by the hidden card controls, and
            // requestLayout then applies the change.
            val con = sepa_button.layoutParams as ConstraintLayout.LayoutParams
            con.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            sepa_button.text = getString(R.string.show_sepa_details)
            sepa_button.requestLayout()
        }

        // The listener is attached even when the button is GONE, but it cannot be tapped then.
        view.findViewById<TextView>(R.id.in_app_button).setOnClickListener {
            // This launch takes the fragment itself, while the SEPA launch below takes a context.
            BuyCryptoActivity.launch(this@HowToBuyCryptoDialog)
            dismiss()
        }


        view.findViewById<TextView>(R.id.sepa_button).setOnClickListener {
            SepaDepositActivity.launch(requireContext())
            dismiss()
        }

        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
    }

    override val viewLayoutId = R.layout.dialog_how_to_buy_crypto

    override fun releaseViews() {}
}
