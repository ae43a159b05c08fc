/*
 * Phone-number entry screen. It shows the country passed in its arguments, masks and checks the
 * typed number, and hands the full number to the enclosing PhoneVerificationView when Continue is
 * tapped. The host it reports to is found by walking up the parent fragments and then to the
 * activity. Server errors come back as a local broadcast and are shown in tv_error, and the
 * receiver for them is live only between onResume and onPause.
 */
package com.dranetor.app.ui.phone_verification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.disable
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.registerLocalReceiver
import com.dranetor.app.util.unregisterLocalReceiver
import com.google.i18n.phonenumbers.PhoneNumberUtil

class NumberVerificationFragment : BaseFragment() {
    override val layoutId: Int = R.layout.fragment_number_verification

    /**
     * Shows the "message" extra of a phone_verification_error broadcast in tv_error; a missing
     * extra leaves the text empty.
     */
    private val smsErrorReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val message = intent?.getStringExtra("message")
            requireView().findViewById<TextView>(R.id.tv_error).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_error).text = message

        }

    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so errors reach this screen only while it is in
        // the foreground.
        unregisterLocalReceiver(smsErrorReceiver)
    }

    override fun onResume() {
        super.onResume()
        registerLocalReceiver("phone_verification_error", smsErrorReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val countryCode = arguments?.getString("countryCode")
        val country = arguments?.getString("country")
        // Holds the country code plus the typed text. The text listener writes it and the Continue
        // click reads it.
        var isValid = ""
        // Walk up the parent fragments, falling back to the activity or context
        var potentialParent: Any? = parentFragment
        // Stops at the first fragment that implements PhoneVerificationView. If there is none, it
        // tries the activity and then the context, and it may end with null.
        while (true) {
            var parent = potentialParent as Fragment?
            if (parent is PhoneVerificationView) {
                break
            }
            parent = parent?.parentFragment
            potentialParent = parent
            if(parent != null) {
                continue
            }
            val act = activity
            potentialParent = act as? PhoneVerificationView ?:
                context as? PhoneVerificationView
            break
        }
        val pvv = potentialParent as? PhoneVerificationView
        requireView().findViewById<ConstraintLayout>(R.id.select_country_container).setOnClickListener(
                CountryPickerClickListener(pvv))
        requireView().findViewById<Button>(R.id.btn_continue).setOnClickListener {
            // Passes whatever isValid holds at tap time; before any typing, that is the empty
            // string.
            pvv?.showMessage(isValid)
            requireView().findViewById<Button>(R.id.btn_continue)
                .disable()
        }
        com.redmadrobot.inputmask.MaskedTextChangedListener.installOn(requireView().findViewById<EditText>(R.id.et_phone_number), "[00] [000] [00099999999999]", null)
        // Without a country code, the field keeps its layout state and the country labels are not
        // filled.
        if (countryCode != null) {
            requireView().findViewById<TextView>(R.id.tv_country_code)?.text = countryCode
            requireView().findViewById<TextView>(R.id.tv_country).text =country
            requireView().findViewById<EditText>(R.id.et_phone_number).isEnabled = true
        }
        // On every edit, rebuilds the full number, hides any earlier error, and recolours
        // Continue.
        requireView().findViewById<EditText>(R.id.et_phone_number).addTextChangedListener { phoneNumber ->
            isValid = countryCode + phoneNumber
            requireView().findViewById<TextView>(R.id.tv_error).visibility = View.GONE
            // With an empty region, libphonenumber parses only text that carries its own leading
            // plus, and text it cannot parse counts as not possible; for example, a code "+44"
            // followed by the typed digits is checked as one international number.
            if (PhoneNumberUtil.getInstance().isPossibleNumber(isValid, "")) {
                // Clickable state and tint are switched together, so Continue looks active only
                // when the number is possible.
                requireView().findViewById<Button>(R.id.btn_continue).isClickable = true
                requireView().findViewById<Button>(R.id.btn_continue).backgroundTintList = ColorStateList.valueOf(requireContext().getColorCompat(R.color.greenyBlue))
            } else {
                requireView().findViewById<Button>(R.id.btn_continue).isClickable = false
                requireView().findViewById<Button>(R.id.btn_continue).backgroundTintList = ColorStateList.valueOf(requireContext().getColorCompat(R.color.whiteTwo))
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }
}
