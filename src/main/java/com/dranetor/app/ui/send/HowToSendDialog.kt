/*
 * Builds an info dialog that explains either how to send or how to withdraw funds, depending on
 * the isWithdrawal flag of the nearest SendCallbacks. The callbacks getter walks up the parent
 * fragments and falls back to the activity, then the context. onCreateDialog picks the title and
 * body text once, when the dialog is created. The understand button dismisses the dialog.
 */
package com.dranetor.app.ui.send

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.dranetor.app.R

class HowToSendDialog : DialogFragment() {
    // Looks for SendCallbacks among the parent fragments, then the activity and the context
    private val callbacks: SendCallbacks?
        get() {
            var fragment: Fragment? =
                this@HowToSendDialog.getParentFragment()
            var callbacks: Any? = fragment
            // Example: parent fragment A is not SendCallbacks but A's parent B is, so the loop
            // moves to B, exits, and returns B.
            while (callbacks !is SendCallbacks) {
                if (callbacks != null) {
                    fragment = fragment!!.getParentFragment()
                    callbacks = fragment
                } else {
                    fragment = null
                    callbacks = null
                }
                // Climbing stops when no parent fragment is left. The
                // activity is then tried, and the context last.
                if (callbacks == null) {
                    val activityFocusOrNull = activity
                    if (activityFocusOrNull as? SendCallbacks == null) {
                        return context as? SendCallbacks
                    }
                    return activityFocusOrNull
                }
            }
            return callbacks
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView: LinearLayout =
            LayoutInflater.from(context).inflate(R.layout.how_to_deposit_dialog, null, false) as LinearLayout
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)
        dialogView.findViewById<TextView>(R.id.understand_button).setOnClickListener {
            dismiss()
        }

        // isWithdrawal is nullable, so null (or no callbacks found at all) falls through to the
        // send texts.
        if (callbacks?.isWithdrawal == true) {
            dialogView.findViewById<TextView>(R.id.title_text)
                .setText(this@HowToSendDialog.getString(R.string.how_to_withdraw_funds))
            dialogView.findViewById<TextView>(R.id.text_container)
                .setText(R.string.how_to_withdraw_text)
        } else {
            dialogView.findViewById<TextView>(R.id.title_text).setText(R.string.how_to_send_funds)
            dialogView.findViewById<TextView>(R.id.text_container)
                .setText(R.string.how_to_send_text)
        }
        val dialog: AlertDialog = builder.create()
        val window = dialog.getWindow()
        if (window != null) {
            // Gives the window a rounded background in place of the default dialog frame.
            window.setBackgroundDrawableResource(R.drawable.bg_rounded_15dp)
        }
        return dialog
    }
}
