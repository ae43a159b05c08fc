package com.dranetor.app.ui.main.wallet

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.ui.BaseDialogFragment

class CardAddedDialog : BaseDialogFragment() {
    override val viewLayoutId = R.layout.dialog_card_added

    override fun releaseViews() {}

    override fun initView(view: View, savedInstanceState: Bundle?) {
        val closeButton = view.findViewById<ImageView>(R.id.close_icon)
        // Each button notifies the listener before dismissing; if none is found the call is
        // skipped and the dialog still closes.
        closeButton.setOnClickListener {
            findListener<WalletListener>()
                ?.onCloseCard()
            dismiss()
        }
        val viewButton = view.findViewById<TextView>(R.id.view_card_button)
        viewButton.setOnClickListener {
            findListener<WalletListener>()
                ?.onViewCard()
            dismiss()
        }
    }
}

// Walks up the parent fragments; falls back to the activity, then the context
private inline fun <reified T> Fragment.findListener(): T? {
    var parent = parentFragment
    while (parent !is T) {
        parent = parent?.parentFragment
        // Gives up on the fragment chain once there is no further parent, then tries the
        // activity and the context.
        if (parent == null) {
            return activity as? T ?: context as? T
        }
    }
    return parent
}
