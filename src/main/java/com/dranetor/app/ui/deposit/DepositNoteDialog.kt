/*
 * Shows a note naming the one currency a deposit address accepts, built from a Currency that
 * newInstance puts in the fragment arguments. initView reads that argument, fills in the title and
 * icon, and wires two close controls. Only one of those controls runs onCloseCallback before
 * dismissing.
 */
package com.dranetor.app.ui.deposit

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import com.dranetor.app.R
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.ui.BaseDialogFragment
import java.security.InvalidParameterException

class DepositNoteDialog : BaseDialogFragment() {

    override val viewLayoutId: Int =
        R.layout.dialog_deposit_note

    /**
     * Only the close button runs this, not the close icon. It is held on this instance rather than
     * in the arguments, so the caller sets it after newInstance.
     */
    var onCloseCallback: (() -> Unit)? = null

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // If the dialog was not built through newInstance, it fails here with
        // InvalidParameterException instead of showing an empty note.
        val currency = arguments?.getParcelable<Currency>(CURRENCY)
            ?: throw InvalidParameterException("Currency is required")

        view.findViewById<ImageView>(R.id.close_icon).setOnClickListener {
            dismiss()
        }

        view.findViewById<TextView>(R.id.title_text).apply {
            text = getString(R.string.note_this_address_only_accepts_s, currency.name)
        }

        // EUR and GoCG get fixed drawables with no tint. Any other currency uses its own icon,
        // tinted with its own color unless it is ELI.
        if (currency.display_name == "EUR") {
            view.findViewById<ImageView>(R.id.currency_icon).setImageResource(R.drawable.euro_icon_black)
        } else if (currency.display_name == "GoCG") {
            view.findViewById<ImageView>(R.id.currency_icon).setImageResource(R.drawable.ic_goc_gift)
        } else {
            view.findViewById<ImageView>(R.id.currency_icon).setImageResource(currency.icon)
            if (currency.display_name != "ELI") {
                view.findViewById<ImageView>(R.id.currency_icon).imageTintList =
                    ColorStateList.valueOf(currency.color)
            }
        }

        view.findViewById<TextView>(R.id.close_button).setOnClickListener {
            onCloseCallback?.invoke()
            dismiss()
        }
    }

    override fun releaseViews() {}

    companion object {
        private const val CURRENCY = "currency"

        fun newInstance(currency: Currency): DepositNoteDialog {
            return DepositNoteDialog().apply {
                arguments = bundleOf(
                    CURRENCY to currency,
                )
            }
        }
    }
}
