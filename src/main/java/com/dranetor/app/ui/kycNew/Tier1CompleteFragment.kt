/*
 * Sets up a KYC completion screen once its view exists. If notifications are off, it sends a local
 * GLOBAL broadcast whose code extra asks for the notification popup. It pushes the title below the
 * status bar, then looks for a KycActions host and wires the next button to a NextButtonListener
 * built with that host and 10.
 */
package com.dranetor.app.ui.kycNew

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dranetor.app.R
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.util.notificationsEnabled
import com.dranetor.app.util.getStatusBarHeight

class Tier1CompleteFragment : CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_kyc_step12

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        launchSafe {
            if (!notificationsEnabled()) {
                // Only receivers registered with LocalBroadcastManager in this app for the GLOBAL
                // action get this, and the code extra tells them which popup to show.
                LocalBroadcastManager.getInstance(requireContext())
                    .sendBroadcast(
                        Intent("GLOBAL").apply {
                            putExtra("code", "KYC_NOTIFICATION_POPUP")
                        }
                    )
            }
        }
        requireView().apply {
            val titleView = findViewById<TextView>(R.id.title_text)
            titleView.layoutParams = (titleView.layoutParams as ViewGroup.MarginLayoutParams)
                .apply {
                    // The status bar height is added to the existing margin, and layoutParams is
                    // assigned back so the new margin is applied to the title.
                    topMargin += requireActivity().getStatusBarHeight()
                }
        }
        // Looks for KycActions among the parent fragments, then in the activity and the context
        var fragment: Fragment? = parentFragment
        var actions: Any? = fragment
        // If the direct parent already implements KycActions, the loop body never runs. Otherwise
        // it climbs one parent at a time, and once the parents run out it tries the activity and
        // the context once and stops, so actions can end up null.
        while (actions !is KycActions) {
            fragment = fragment?.parentFragment
            actions = fragment
            if (fragment != null) continue
            actions = activity as? KycActions ?: context as? KycActions
            break
        }
        requireView().apply {
            findViewById<Button>(R.id.next_button)
                .setOnClickListener(
                    NextButtonListener(actions as KycActions?, 10)
                )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
