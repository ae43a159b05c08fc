/*
 * Failure screen reached through showCodeInput. It finds the PhoneVerificationView host by the
 * same parent walk as the number screen, pushes the title below the status bar, and wires the
 * negative button to close through RetryClickListener.
 */
package com.dranetor.app.ui.phone_verification

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.util.getStatusBarHeight

class VerificationCodeFailFragment : BaseFragment() {
    override val layoutId: Int = R.layout.phone_verification_status_error

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Walk up the parent fragments, falling back to the activity or context
        var potentialParent: Any? = parentFragment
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
        // May be null when no parent, activity or context implements the view, and the button then
        // does nothing.
        val pvv = potentialParent as? PhoneVerificationView

        requireView().findViewById<TextView>(R.id.title).apply {
            layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                // showCodeInput extends the status bar for this screen, so the title moves down by
                // the bar height to stay clear of it.
                topMargin += requireActivity().getStatusBarHeight()
            }
        }
        requireView().findViewById<Button>(R.id.negative_button).setOnClickListener(RetryClickListener(pvv))

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
