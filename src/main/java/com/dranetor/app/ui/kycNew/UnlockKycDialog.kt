/*
 * Shows a dialog with two ways out. The close icon simply dismisses it. The close button gets the
 * KYC status from GlobalStorage, runs the action mapped to that status with this dialog's context,
 * and then dismisses.
 */
package com.dranetor.app.ui.kycNew

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.CoroutineAwareDialog
import com.dranetor.app.util.launchAction

class UnlockKycDialog : CoroutineAwareDialog() {
    override val viewLayoutId = R.layout.dialog_unlock_kyc

    /**
     * This dialog keeps no view references, so there is nothing to release.
     */
    override fun releaseViews() {}

    override fun initView(
        view: View,
        savedInstanceState: Bundle?
    ) {
        view.findViewById<ImageView>(R.id.close_icon)
            .setOnClickListener {
                dismiss()
            }
        view.findViewById<TextView>(R.id.close_button)
            .setOnClickListener {
                // launchAction() can return null, and then nothing opens. The dialog is dismissed
                // once the action has run, so dismissing cannot cancel it.
                launchSafe {
                    GlobalStorage
                        .getKycStatus()
                        .launchAction()
                        ?.invoke(requireContext())
                    dismiss()
                }
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
