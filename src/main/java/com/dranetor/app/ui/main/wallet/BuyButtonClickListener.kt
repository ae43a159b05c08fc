/*
 * Decides what a tap on the buy button opens, using the KYC status passed in when the listener was
 * built, so a later status change is seen only once a new listener replaces this one.
 */
package com.dranetor.app.ui.main.wallet

import android.view.View
import com.dranetor.app.api.profile.KycStatusResponse
import com.dranetor.app.ui.exchange.BuyCryptoActivity
import com.dranetor.app.ui.kyc.KycStatusActivity
import com.dranetor.app.ui.kycNew.UnlockKycDialog
import com.dranetor.app.util.KycTier
import com.dranetor.app.util.canUseElipay

class BuyButtonClickListener(
    private val fragment: CurrencyListFragment,
    private val kycStatus: KycStatusResponse

) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (kycStatus.canUseElipay()) {
            BuyCryptoActivity.launch(fragment)
        } else {
            // Checked only when canUseElipay fails; with no verification underway the unlock
            // dialog is shown instead.
            if (kycStatus.verification_in_progress) {
                KycStatusActivity.start(
                    fragment.requireContext(),
                    KycTier.VERIFICATION
                )
            } else {
                UnlockKycDialog().show(fragment.childFragmentManager, null)
            }
        }
    }
}
