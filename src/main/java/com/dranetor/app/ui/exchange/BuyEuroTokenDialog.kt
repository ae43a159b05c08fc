/*
 * Shows a dialog offering to buy Euro Token by card or by SEPA and reports the choice through two
 * optional callbacks. Each button dismisses the dialog before invoking its callback, while the
 * close icon only dismisses it.
 */
package com.dranetor.app.ui.exchange

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.ui.BaseDialogFragment
import com.dranetor.app.ui.components.Button

class BuyEuroTokenDialog : BaseDialogFragment() {

    override val viewLayoutId: Int
        get() = R.layout.dialog_buy_euro_token

    override fun initView(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ImageView>(R.id.close_icon).setOnClickListener {
            dismiss()
        }

        val titleView = view.findViewById<TextView>(R.id.title_text)

        titleView.text = getString(R.string.buy_currency, "Euro Token")

        view.findViewById<Button>(R.id.cc_button).setOnClickListener {
            dismiss()
            onCardClick?.invoke()
        }

        view.findViewById<Button>(R.id.sepa_button).setOnClickListener {
            dismiss()
            onSepaClick?.invoke()
        }
    }

    /**
     * These are read when a button is tapped, not when the view is built, so setting them after
     * the dialog is shown still works; a null callback means the tap only closes the dialog.
     */
    var onCardClick: (() -> Unit)? = null
    var onSepaClick: (() -> Unit)? = null

    override fun releaseViews() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
