/*
 * Collects the user's ID number as a KYC step. The view finds its KycActions host, sets the
 * input's label and keyboard from the host's country configuration, and keeps the finish button
 * disabled until enough characters are typed. Pressing the button passes the text to setIdNumber
 * before calling uploadData, so the upload reads the new number.
 */
package com.dranetor.app.ui.kycNew

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.getColorCompat

class KycIDNumberFragment : CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_kyc_id_number
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Walk up the parent fragments; once the top is reached, fall back to the activity or context
        var actions: KycActions? = null
        var parent: Fragment? = parentFragment
        while (true) {
            if (parent is KycActions) {
                actions = parent
                break
            }
            parent = parent?.parentFragment
            if (parent == null) {
                // If no parent fragment implements KycActions, the activity is tried and then the
                // context. actions can stay null; every later use is null-safe, so the screen
                // still renders but the button does nothing.
                actions = activity as? KycActions ?: context as? KycActions
                break
            }
        }
        val btnFinish = view.findViewById<Button>(R.id.btn_finish)
        btnFinish.setOnClickListener {
            actions?.setIdNumber(view.findViewById<EditText>(R.id.id_number).text.toString())
            actions?.uploadData()
        }
        // The button starts disabled and grey; the text listener below is the only code that
        // enables it.
        btnFinish.isClickable = false;
        btnFinish.backgroundTintList = ColorStateList.valueOf(requireContext().getColorCompat(R.color.whiteTwo))

        val id_description = view.findViewById<AppCompatTextView>(R.id.id_description)
        id_description.text = actions?.country?.configuration?.label
        if (actions?.country?.configuration?.is_numeric == true) {
            view.findViewById<EditText>(R.id.id_number).inputType = InputType.TYPE_CLASS_NUMBER
        }
        view.findViewById<EditText>(R.id.id_number).addTextChangedListener {
            // At least five characters are needed: "1234" keeps the button disabled, "12345"
            // enables it, and deleting back to four disables it again.
            if (it.length > 4) {
                btnFinish.isClickable = true;
                btnFinish.backgroundTintList = ColorStateList.valueOf(requireContext().getColorCompat(R.color.greenyBlue))
            } else {
                btnFinish.isClickable = false;
                btnFinish.backgroundTintList = ColorStateList.valueOf(requireContext().getColorCompat(R.color.whiteTwo))

            }
        }
    }

}
