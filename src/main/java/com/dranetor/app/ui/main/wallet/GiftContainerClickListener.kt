/*
 * Opens the detail screen for the fragment's gift balance when tapped, reading giftBalance at
 * click time so a later load is picked up; before any balance is known it shows a short toast
 * instead.
 */
package com.dranetor.app.ui.main.wallet

import android.view.View
import android.widget.Toast
import com.dranetor.app.ui.exchange.CurrencyInfoActivity

class GiftContainerClickListener(
    private val fragment: CurrencyListFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val balance = fragment.giftBalance
        if (balance != null) {
            CurrencyInfoActivity.start(fragment.context, balance)
        } else {
            Toast.makeText(
                fragment.context,
                "balance not yet available",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
