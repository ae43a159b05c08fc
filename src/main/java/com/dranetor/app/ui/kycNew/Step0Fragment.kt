/*
 * Sets up the first KYC screen. It looks up a KycActions host and pushes the title below the
 * status bar. The legislation link fires an ACTION_VIEW intent for the GDPR page. The next button
 * sends the host to step 1.
 */
package com.dranetor.app.ui.kycNew

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.getStatusBarHeight

class Step0Fragment : BaseFragment() {
    override val layoutId = R.layout.fragment_kyc_step0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Walks up the parent fragments for a KycActions host, falling back to the activity or context
        val f: KycActions? = run {
            var parent = parentFragment
            // The loop ends as soon as a parent fragment implements KycActions. Once the chain
            // runs out, it tries the activity and then the context. If neither implements
            // KycActions, f is null.
            while (parent !is KycActions) {
                parent = parent?.parentFragment
                if (parent == null) {
                    return@run activity as? KycActions
                        ?: context as? KycActions
                }
            }
            parent
        }


        this.requireView().findViewById<TextView>(R.id.title_text).apply {
            val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
            // Adds the status bar height to the title's existing top margin. For example, a 16 px
            // margin with a 24 px bar becomes 40 px.
            layoutParams.topMargin =
                layoutParams.topMargin + requireActivity().getStatusBarHeight()
            this.layoutParams = layoutParams
        }

        this.requireView().findViewById<AppCompatTextView>(R.id.legislation_link)
            .setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/gdpr"))
                startActivity(intent)
            }

        // With the default step, this button sends the host to step 1. If f is null, the click
        // does nothing.
        this.requireView().findViewById<Button>(R.id.next_button)
            .setOnClickListener(NextButtonListener(f))
    }

}
