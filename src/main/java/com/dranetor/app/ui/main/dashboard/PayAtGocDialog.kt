/*
 * Dialog with a buy button that opens the payment screen and then dismisses itself, plus a close
 * icon that only dismisses.
 */
package com.dranetor.app.ui.main.dashboard

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.ui.BaseDialogFragment
import com.dranetor.app.ui.payment.PaymentActivity

class PayAtGocDialog : BaseDialogFragment() {
    override fun initView(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.buy_button).setOnClickListener {
            PaymentActivity.launch(
                requireContext()
            )
            dismiss()
        }
        view.findViewById<ImageView>(R.id.close_icon).setOnClickListener {
            dismiss()
        }
    }

    override val viewLayoutId = R.layout.dialog_pay_at_goc

    /**
     * No views are kept in fields, so there is nothing to release.
     */
    override fun releaseViews() {}
}
