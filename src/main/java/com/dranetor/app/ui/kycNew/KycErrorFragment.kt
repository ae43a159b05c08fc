/*
 * Shows a KYC error screen on the send-error layout and lets the user retry or abandon
 * identification. First it finds the KycActions host, and without one it wires nothing. It then
 * fills the title, icon and message from the fragment arguments and hides the two amount fields.
 * Finally it sets "Try again" to step the flow back, and the secondary button to close the hosting
 * activity.
 */
package com.dranetor.app.ui.kycNew

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hide

class KycErrorFragment: CoroutineAwareFragment() {

    override val layoutId = R.layout.fragment_send_error

    /**
     * Holds the host's KycActions and sends each retry click back one step in the flow.
     */
    class RetryClickListener(private val actions: KycActions): android.view.View.OnClickListener {
        override fun onClick(view: android.view.View?) {
            actions.goToPreviousStep()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Look for the KycActions host among the parent fragments, then the activity or context
        var parent: Fragment? = parentFragment
        var host: Any? = parent
        // Each pass moves one fragment up. While a parent exists the loop re-tests it; once the
        // chain runs out, the activity is tried first and then the context.
        while (host !is KycActions) {
            parent = parent?.parentFragment
            host = parent
            if (parent != null) {
                continue
            }
            host = activity as? KycActions ?: context as? KycActions
            break
        }
        // With no KycActions host the method returns here, leaving the layout's defaults and no
        // click handlers.
        val actions = host as? KycActions ?: return

        val titleTextView = requireView().findViewById<TextView>(R.id.title_text)
        val layoutParams = titleTextView.layoutParams as ViewGroup.MarginLayoutParams
        // Same status-bar offset as the rank screen, added on top of the XML margin.
        layoutParams.topMargin += requireActivity().getStatusBarHeight()
        titleTextView.layoutParams = layoutParams

        // "title" is read with a safe call, so a missing bundle just leaves the title empty.
        // "icon" and "message" use requireArguments, which throws when the fragment has no
        // arguments.
        requireView().findViewById<TextView>(R.id.title_text).text = arguments?.getString("title")
        requireView().findViewById<TextView>(R.id.crypto_amount).hide()
        requireView().findViewById<TextView>(R.id.euro_amount).hide()

        requireView().findViewById<ImageView>(R.id.error_icon).setImageResource(requireArguments().getInt("icon"))
        requireView().findViewById<AppCompatTextView>(R.id.error_message).text = requireArguments().getString("message")
        // The float overload of setTextSize takes scaled pixels, so this is 20 sp.
        requireView().findViewById<AppCompatTextView>(R.id.error_message).textSize = 20f
        requireView().findViewById<AppCompatTextView>(R.id.error_message).setTextColor(Color.parseColor("#4e7a7f"))
        requireView().findViewById<Button>(R.id.main_button).text = getString(R.string.try_again)
        requireView().findViewById<Button>(R.id.main_button).setOnClickListener(RetryClickListener(actions))
        requireView().findViewById<Button>(R.id.main_button).visibility = android.view.View.VISIBLE
        requireView().findViewById<Button>(R.id.secondary_button).text = getString(R.string.discard_identification)
        requireView().findViewById<Button>(R.id.secondary_button).setOnClickListener {
            // activity is null once the fragment is detached, in which case the click does
            // nothing.
            activity?.finish()
        }
        requireView().findViewById<Button>(R.id.secondary_button).visibility = android.view.View.VISIBLE

    }

}
