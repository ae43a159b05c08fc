/*
 * Dialog built from dialog_no_card: buy_crypto_button passes the action to the nearest
 * ActionListener and then dismisses, while close_icon only dismisses.
 */
package com.dranetor.app.ui.main.wallet

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dranetor.app.R
import com.dranetor.app.ui.BaseDialogFragment

class NoCardDialog() : BaseDialogFragment() {
    override fun initView(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.buy_crypto_button).setOnClickListener {
            // Ищем слушателя среди родительских фрагментов, затем в activity или context
            var fragment: Fragment? = parentFragment
            var listener: Any? = fragment
            // Climbs the parent fragments nearest first, including the topmost, then falls back to
            // the activity and then the context; with no match nothing is called, but the dialog
            // still dismisses.
            while (listener !is ActionListener) {
                fragment = fragment?.parentFragment
                listener = fragment
                if (listener is ActionListener || fragment?.parentFragment != null) continue
                listener = activity as? ActionListener ?: context as? ActionListener
                break
            }
            (listener as ActionListener?)?.onDialogAction()
            dismiss()
        }
        view.findViewById<ImageView>(R.id.close_icon).setOnClickListener {
            dismiss()
        }
    }

    override val viewLayoutId = R.layout.dialog_no_card

    override fun releaseViews() {}
}
