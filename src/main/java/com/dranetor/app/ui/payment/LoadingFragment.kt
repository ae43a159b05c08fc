/*
 * Shows the payment loading layout and adds no behaviour beyond its base fragment.
 */
package com.dranetor.app.ui.payment

import com.dranetor.app.R
import com.dranetor.app.ui.CoroutineAwareFragment

class LoadingFragment : CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_payment_loading

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
