/*
 * Fragment that fills its title and message views from the "title" and "message" argument strings.
 * A missing key or a missing bundle leaves that view showing no text.
 */
package com.dranetor.app.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dranetor.app.R

class MessageFragment : BaseFragment() {
    override val layoutId: Int = R.layout.fragment_message

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.title).apply {
            text = arguments?.getString("title")
        }

        requireView().findViewById<TextView>(R.id.message).apply {
            text = arguments?.getString("message")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
