/*
 * Forwards a next-button tap to the host's showConfirmation.
 */
package com.dranetor.app.ui.deposit.card

import android.view.View

class NextClickListener(private val card: CardDepositView) : View.OnClickListener {
    override fun onClick(view: View?) {
        card.showConfirmation()
    }
}
