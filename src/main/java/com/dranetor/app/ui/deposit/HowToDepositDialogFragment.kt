/*
 * Shows a dialog explaining how to fund the account in a given currency. newInstance stores the
 * Currency in the fragment arguments, and onCreateDialog reads it back, inflates the layout, picks
 * the title and body text by the currency's display_name, and wraps the view in an AlertDialog.
 * Because the currency lives in the arguments, the dialog can be rebuilt from them when the
 * fragment is recreated.
 */
package com.dranetor.app.ui.deposit

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.dranetor.app.R
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.util.dp
import java.security.InvalidParameterException

class HowToDepositDialogFragment : DialogFragment() {

    companion object {
        /**
         * Use this instead of the constructor; the "currency" key here must match the one read in
         * onCreateDialog.
         */
        fun newInstance(currency: Currency): HowToDepositDialogFragment {
            return HowToDepositDialogFragment().apply {
                arguments = bundleOf("currency" to currency)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A fragment created without newInstance has no such argument and fails here instead of
        // showing a dialog.
        val currency = arguments?.getParcelable<Currency>("currency")
            ?: throw InvalidParameterException("currencies is required")
        // Inflated with no parent because the AlertDialog becomes the view's container; the cast
        // needs the layout root to be a LinearLayout, which addView below relies on.
        val v = LayoutInflater.from(context)
            .inflate(R.layout.how_to_deposit_dialog, null, false) as LinearLayout

        v.findViewById<TextView>(R.id.understand_button).setOnClickListener { dismiss() }

        // Exact, case-sensitive match: "EUR" gets its own text plus an image, "GoCG" its own text,
        // and any other name the general crypto text.
        if (currency.display_name == "EUR") {
            v.findViewById<TextView>(R.id.title_text).setText(R.string.how_to_receive_funds)
            v.findViewById<TextView>(R.id.text_container).setText(R.string.how_to_deposit_text_euro)
            val iv = ImageView(requireContext()).apply {
                setImageResource(R.drawable.ic_coin_stack)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    57.dp
                ).apply {
                    gravity = Gravity.CENTER
                    topMargin = 40.dp
                    leftMargin = 20.dp
                    rightMargin = 20.dp
                }
            }
            // Index 2 makes the image the third child, so the layout must already hold at least
            // two children.
            v.addView(iv, 2)
        } else if (currency.display_name == "GoCG" ) {
            v.findViewById<TextView>(R.id.title_text).setText(R.string.How_to_claim_or_receive_GoCrypto_Gift)
            v.findViewById<TextView>(R.id.text_container).setText(R.string.how_to_receive_gocg)
        } else {
            v.findViewById<TextView>(R.id.title_text).setText(R.string.how_to_receive_crypto)
            v.findViewById<TextView>(R.id.text_container).setText(R.string.how_to_deposit_text)
        }

        val builder = AlertDialog.Builder(requireContext()).apply {
            setView(v)
        }
        return builder.create()
            .apply {
                // Set after create so it replaces the dialog window's default background.
                window?.apply {
                    setBackgroundDrawableResource(R.drawable.bg_rounded_15dp)
                }
            }
    }
}
