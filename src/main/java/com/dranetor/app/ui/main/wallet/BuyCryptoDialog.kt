/*
 * Shows a dialog for buying one currency, which must arrive as the "currency" argument that
 * newInstance sets. The close icon dismisses right away. The buy button gets its click handler
 * only after a coroutine reads the KYC status from GlobalStorage. That handler then opens
 * BuyCryptoActivity for the currency or shows UnlockKycDialog, and dismisses this dialog in both
 * cases.
 */
package com.dranetor.app.ui.main.wallet

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.ui.CoroutineAwareDialog
import com.dranetor.app.ui.exchange.BuyCryptoActivity
import com.dranetor.app.ui.kycNew.UnlockKycDialog
import com.dranetor.app.util.canUseElipay
import java.security.InvalidParameterException

class BuyCryptoDialog : CoroutineAwareDialog() {
    override val viewLayoutId = R.layout.dialog_buy_crypto

    override fun releaseViews() {}

    override fun initView(view: View, savedInstanceState: Bundle?) {

        // Creating the dialog without newInstance, or with no arguments, throws here before any
        // view is wired.
        val currency = arguments?.getParcelable<Currency>("currency")
            ?: throw InvalidParameterException("currency is required")
        val closeButton = view.findViewById<ImageView>(R.id.close_icon)
        closeButton.setOnClickListener { dismiss() }

        // Until getKycStatus returns, neither buy listener is attached by this code, so an early
        // tap runs neither branch.
        launchSafe {
            val kyc_status = GlobalStorage.getKycStatus()
            if (kyc_status.canUseElipay()) {
                view.findViewById<TextView>(R.id.buy_button).setOnClickListener {
                    BuyCryptoActivity.launch(
                        fragment = this@BuyCryptoDialog,
                        currency = currency
                    )
                    dismiss()
                }
            } else {
                view.findViewById<TextView>(R.id.buy_button).setOnClickListener {
                    UnlockKycDialog().show(requireActivity().supportFragmentManager, null)
                    dismiss()

                }
            }
        }

    }

    companion object {
        fun newInstance(currency: Currency): BuyCryptoDialog {
            return BuyCryptoDialog().apply {
                arguments = bundleOf("currency" to currency)
            }
        }
    }
}
