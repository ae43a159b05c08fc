/*
 * Shows a dialog listing fee items, each with a name, an amount and a description, plus two
 * controls that close it. newInstance stores the items in the arguments bundle as a parcelable
 * list. onCreateDialog reads them back and inflates one row per item into the fee_list container.
 * Because the items live in the arguments, the dialog can be rebuilt after the fragment is
 * recreated.
 */
package com.dranetor.app.ui.exchange

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dranetor.app.R
import java.security.InvalidParameterException

class FeeExplanationDialog: DialogFragment() {
    companion object {
        fun newInstance(feeItems: Collection<FeeItem>): FeeExplanationDialog {
            val dialog = FeeExplanationDialog()

            val bundle = Bundle()
            // An ArrayList is stored as is. Any other Collection is copied into one, because
            // putParcelableArrayList only accepts an ArrayList.
            if (feeItems is ArrayList<FeeItem>) {
                bundle.putParcelableArrayList("feeItems", feeItems)
            } else {
                bundle.putParcelableArrayList("feeItems", ArrayList(feeItems))
            }
            dialog.arguments = bundle

            return dialog
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val customView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_fee_explanation, null, false)

        customView.findViewById<ImageView>(R.id.close_icon).setOnClickListener {
            dismiss()
        }

        customView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        // If the fragment was created without newInstance, there is no bundle or list, and
        // creation fails with an exception.
        when(val feeItems = arguments?.getParcelableArrayList<FeeItem>("feeItems")){
            null -> throw InvalidParameterException("feeItems argument missing")
            else -> feeItems.forEach {
                // The row is inflated against the list so it gets LinearLayout params, but
                // attachToRoot is false. It is then added explicitly below.
                val feeItemView = LayoutInflater.from(context).inflate(R.layout.list_item_exchange_fee, customView.findViewById<LinearLayout>(R.id.fee_list), false)
                feeItemView.findViewById<TextView>(R.id.fee_name).text = it.name
                feeItemView.findViewById<TextView>(R.id.fee_amount).text = it.amount
                feeItemView.findViewById<TextView>(R.id.fee_description).text = it.description

                customView.findViewById<LinearLayout>(R.id.fee_list).addView(feeItemView)
            }
        }

        customView.findViewById<Button>(R.id.close_button).setOnClickListener { dismiss() }

        val dialog  = AlertDialog.Builder(requireContext(), R.style.AppTheme_DialogRoundedBackground).apply{
            setView(customView)
        }.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_rounded_15dp)
        return dialog

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
