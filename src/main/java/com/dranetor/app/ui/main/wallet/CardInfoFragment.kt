/*
 * Fills the card details screen from the first stored card token and moves the title below the
 * status bar. The remove button gets its listener only after the card has loaded, and it opens
 * RemoveCardDialog.
 */
package com.dranetor.app.ui.main.wallet

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.util.getStatusBarHeight
import kotlinx.android.synthetic.main.fragment_card_info.*
import kotlinx.android.synthetic.main.fragment_card_info.view.*

class CardInfoFragment : CoroutineAwareFragment() {
	override val layoutId = R.layout.fragment_card_info

	@SuppressLint("SetTextI18n")
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		title_text.updateLayoutParams<ViewGroup.MarginLayoutParams> {
			// Adds the status bar height to whatever top margin the layout already gives the
			// title.
			topMargin += requireActivity().getStatusBarHeight()
		}

		launchSafe {
			// first() throws NoSuchElementException when no card token is stored.
			val card = GlobalStorage.getCardTokens().first()

			// Any card type name other than "Visa" shows the Mastercard icon.
			if(card.getCardType().name == "Visa")
				view.card_icon.setImageResource(R.drawable.ic_visa_icon)
			else
				view.card_icon.setImageResource(R.drawable.mastercard_icon)

			view.name_text.text = card.first_name + " " + card.last_name
			// Shows only the last four digits of the card number.
			view.number_text.text = "••••   ••••   ••••   ${card.card_number.takeLast(4)}"
			// Cuts each part of the expiry, split on '/', to its last two characters, so a
			// four-digit year part keeps only its last two digits.
			view.date_text.text = card.card_exp_date.split('/').joinToString("/", transform = ExpiryPartFormatter)

			remove_card_button.setOnClickListener {
				val dialog = RemoveCardDialog()
				dialog.show(childFragmentManager, null)
			}
		}
	}
}
