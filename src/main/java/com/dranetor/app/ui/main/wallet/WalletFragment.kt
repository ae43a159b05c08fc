/*
 * Shows the wallet as two tabs plus a card icon whose tap target depends on stored cards.
 * onViewCreated sets up the pager and the tab titles. onResume re-checks the card tokens each
 * time, so the icon opens either NoCardDialog or CardInfoActivity. The dialog's action starts
 * BuyCryptoActivity.
 */
package com.dranetor.app.ui.main.wallet

import android.os.Bundle
import android.view.View
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.exchange.BuyCryptoActivity
import com.dranetor.app.util.AppPrefs
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.android.synthetic.main.fragment_wallet.*

class WalletFragment: CoroutineAwareFragment(), ActionListener {
	override val layoutId = R.layout.fragment_wallet

	override fun onResume() {
		super.onResume()

		launchSafe {
			if(!AppPrefs.canUseCreditCard)
				// Hides the icon, though it still gets a listener below; nothing here makes it
				// visible again.
				card_icon.visibility = View.GONE

			// Rebuilds the listener on each resume, so a card added or removed elsewhere changes
			// what a tap opens.
			if(GlobalStorage.getCardTokens().isEmpty())
				card_icon.setOnClickListener {
					NoCardDialog().show(childFragmentManager, null)
				}
			else
				card_icon.setOnClickListener {
					CardInfoActivity.start(context)
				}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		launchSafe {
			view_pager.adapter =
				WalletPagerAdapter(childFragmentManager, lifecycle, arguments)

			TabLayoutMediator(tab_layout, view_pager) { tab, position ->
				tab.setText(when(position) {
					// Tab 0 is currencies; every other position is history.
					0 -> R.string.currencies
					else -> R.string.history
				})
			}.attach()
		}
	}

	override fun onDialogAction() {
		BuyCryptoActivity.launch(this)
	}
}
