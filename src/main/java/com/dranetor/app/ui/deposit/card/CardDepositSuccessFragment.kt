/*
 * Shows the card-deposit success screen and fills it from the nearest CardDepositView. That view
 * is found by walking parent fragments, then falling back to the activity, then the context. If no
 * CardDepositView is found, nothing is filled in and the finish button gets no listener. On
 * finish, the search runs again and branches on isCardTokenized. A saved card sends a local
 * broadcast and reopens MainActivity. Otherwise MainActivity opens on the transactions
 * destination.
 */
package com.dranetor.app.ui.deposit.card

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dranetor.app.R
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight

class CardDepositSuccessFragment : CoroutineAwareFragment() {
    override val layoutId: Int = R.layout.fragment_exchange_success

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Find the parent depositViewFragment
        var fragment: Fragment? = parentFragment
        // Same ancestor search as the status screen. It stops on a CardDepositView or on a
        // fragment with no parent.
        while (fragment !is CardDepositView && fragment?.parentFragment != null) {
            fragment = fragment?.parentFragment
        }
        val depositViewFragment = fragment as? CardDepositView ?: activity as? CardDepositView ?: context as? CardDepositView

        if(depositViewFragment != null) {
            requireView().findViewById<TextView>(R.id.currency_name).text = getString(R.string.euro_token)

            requireView().findViewById<TextView>(R.id.crypto_amount).text = formatMoney(depositViewFragment.amountText.toDouble())

            val titleText = requireView().findViewById<TextView>(R.id.title_text)
            val params = titleText.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin += requireActivity().getStatusBarHeight()
            titleText.layoutParams = params

            val finishButton = requireView().findViewById<Button>(R.id.finish_button)
            finishButton.setOnClickListener {
                // The lookup is repeated at tap time instead of reusing depositViewFragment. The
                // result therefore reflects the hierarchy when the button is pressed.
                var currentFragment: Fragment? = parentFragment
                while (currentFragment !is CardDepositView && currentFragment?.parentFragment != null) {
                    currentFragment = currentFragment?.parentFragment
                }
                val depositView = currentFragment as? CardDepositView ?: activity as? CardDepositView ?: context as? CardDepositView
                if (depositView != null && depositView.isCardTokenized) {
                    launchSafe {
                        // Only receivers registered for this action through LocalBroadcastManager,
                        // within the same process, get it.
                        val intent: Intent = Intent("showCardSavedDialog")
                        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
                        activity?.finish()
                        MainActivity.start(context=context)
                    }
                } else {
                    // The current activity is closed before MainActivity starts, so back
                    // navigation does not return to this screen.
                    activity?.finish()
                    MainActivity.start(context=requireContext(), fragment=R.id.nav_transactions)
                }
            }
        }
    }
}
