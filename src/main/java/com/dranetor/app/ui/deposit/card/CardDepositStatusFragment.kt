/*
 * Shows the card-deposit failure screen on a reused send-error layout, driven by an optional
 * ErrorResponse passed in the fragment arguments under the key "error". onViewCreated first
 * adjusts the layout: it pushes the title below the status bar, hides both amount views and styles
 * the message. Inside launchSafe it then chooses the message and buttons from whether an error
 * exists and what its code is. Close buttons start MainActivity. Try Again buttons look for the
 * nearest CardDepositView and call showConfirmation on it.
 */
package com.dranetor.app.ui.deposit.card

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.dranetor.app.R
import com.dranetor.app.api.error.ErrorResponse
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hide

class CardDepositStatusFragment : CoroutineAwareFragment() {
    override val layoutId: Int = R.layout.fragment_send_error

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing "error" entry gives null, which selects the generic branch below.
        // requireArguments throws if the fragment was created without any arguments.
        val error: ErrorResponse? = requireArguments().getParcelable("error")
        val titleText = requireView().findViewById<TextView>(R.id.title_text)
        val params = titleText.layoutParams as ViewGroup.MarginLayoutParams
        // Adding to the layout's own top margin keeps its spacing. For example, a 16 px margin
        // with a 24 px status bar becomes 40 px.
        params.topMargin += requireActivity().getStatusBarHeight()
        titleText.layoutParams = params
        val errorMessage = requireView().findViewById<AppCompatTextView>(R.id.error_message)
        // The single-argument setTextSize takes scaled pixels, so the size follows the user's font
        // scale.
        errorMessage.textSize = 20f
        
        requireView().findViewById<View>(R.id.crypto_amount).hide()
        requireView().findViewById<View>(R.id.euro_amount).hide()
        
        errorMessage.setTextColor(Color.parseColor("#4e7a7f"))
        
        // Set up the error message and the buttons in a coroutine.
        launchSafe {
            if (error != null) {
                errorMessage.text = error.message
                
                // Special handling for capture processing timeout
                if (error.code == "captureProcessingTimeOut") {
                    // For timeout errors, we show both options - Close and Try Again
                    val secondaryButton = requireView().findViewById<Button>(R.id.secondary_button)
                    secondaryButton.text = getString(R.string.close)
                    secondaryButton.setOnClickListener {
                        MainActivity.start(context = requireContext())
                    }
                    secondaryButton.visibility = View.VISIBLE
                    
                    val mainButton = requireView().findViewById<Button>(R.id.main_button)
                    mainButton.text = getString(R.string.try_again)
                    mainButton.setOnClickListener {
                        var currentFragment: Fragment? = parentFragment
                        // Walks up until it finds a CardDepositView or a fragment that has no
                        // parent. If none matches, the activity and then the context are tried.
                        // If nothing matches, the tap does nothing.
                        while (currentFragment !is CardDepositView && currentFragment?.parentFragment != null) {
                            currentFragment = currentFragment?.parentFragment
                        }
                        (currentFragment as? CardDepositView ?: activity as? CardDepositView ?: context as? CardDepositView)?.showConfirmation()
                    }
                    mainButton.visibility = View.VISIBLE
                } else {
                    // For other errors, we show only the close button
                    val closeButton = requireView().findViewById<Button>(R.id.main_button)
                    closeButton.text = getString(R.string.close)
                    closeButton.setOnClickListener {
                        MainActivity.start(context = requireContext())
                    }
                    closeButton.visibility = View.VISIBLE
                }
            }
            else {
                // This branch covers a missing error argument. It offers the same Close and Try
                // Again pair as the timeout case.
                errorMessage.text = getString(R.string.generic_deposit_error)
                
                // Generic error case - show both options
                val secondaryButton = requireView().findViewById<Button>(R.id.secondary_button)
                secondaryButton.text = getString(R.string.close)
                secondaryButton.setOnClickListener {
                    MainActivity.start(context = requireContext())
                }
                secondaryButton.visibility = View.VISIBLE
                
                val mainButton = requireView().findViewById<Button>(R.id.main_button)
                mainButton.text = getString(R.string.try_again)
                mainButton.setOnClickListener {
                    var currentFragment: Fragment? = parentFragment
                    // This uses the same ancestor walk as the timeout branch. It runs at tap time,
                    // so it sees the fragment hierarchy as it is when the button is pressed.
                    while (currentFragment !is CardDepositView && currentFragment?.parentFragment != null) {
                        currentFragment = currentFragment?.parentFragment
                    }
                    (currentFragment as? CardDepositView ?: activity as? CardDepositView ?: context as? CardDepositView)?.showConfirmation()
                }
                mainButton.visibility = View.VISIBLE
            }
        }
    }
}
