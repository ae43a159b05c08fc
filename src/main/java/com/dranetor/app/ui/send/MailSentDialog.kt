/*
 * Shows a dialog telling the user a mail was sent. It offers a button that opens a chooser of
 * email apps and a close icon that dismisses the dialog.
 */
package com.dranetor.app.ui.send

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dranetor.app.R

class MailSentDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView: View = LayoutInflater.from(context)
            .inflate(R.layout.dialog_mail_sent, null, false)
        val view = dialogView.findViewById<TextView>(R.id.mail_client_button)
        view.setOnClickListener {

            // ACTION_MAIN with CATEGORY_APP_EMAIL launches an email app itself rather than a
            // compose screen, and the chooser lets the user pick which one.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_APP_EMAIL)

            startActivity(Intent.createChooser(intent, "Choose mail client"))
        }

        dialogView.findViewById<ImageView>(R.id.close_icon).setOnClickListener {
            dismiss()
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)
        val dialog: AlertDialog = builder.create()
        val window = dialog.getWindow()
        if (window != null) {
            // Rounded background for the dialog window, as in HowToSendDialog.
            window.setBackgroundDrawableResource(R.drawable.bg_rounded_15dp)
        }
        return dialog
    }
}
