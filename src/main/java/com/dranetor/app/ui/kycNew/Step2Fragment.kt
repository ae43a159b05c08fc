/*
 * Sets up the document type choice. It moves the progress view below the status bar and looks up a
 * KycActions host. The passport and ID card rows share one layout, and each gets its label and a
 * listener. The passport listener sends the host to step 4 and the ID card listener to step 3.
 */
package com.dranetor.app.ui.kycNew

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import com.dranetor.app.util.getStatusBarHeight

class Step2Fragment : BaseFragment() {
    override val layoutId = R.layout.fragment_document_type
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<View>(R.id.progress).apply {
            val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin =
                layoutParams.topMargin + requireActivity().getStatusBarHeight()
            this.layoutParams = layoutParams
        }

        // Walks up the parent fragments for a KycActions host, falling back to the activity or context
        val f: KycActions? = run {
            var parent = parentFragment
            // Same lookup as the first step. A null result is passed on to the row listeners,
            // which then ignore clicks.
            while (parent !is KycActions) {
                parent = parent?.parentFragment
                if (parent == null) {
                    return@run activity as? KycActions
                        ?: context as? KycActions
                }
            }
            parent
        }


        // document_name is looked up inside the row, so each row sets its own label.
        requireView().findViewById<View>(R.id.document_passport).apply {
            findViewById<TextView>(R.id.document_name).text = getString(R.string.passport)
            setOnClickListener(PassportClickListener(f))
        }

        // Only this row replaces its image. The passport row keeps whatever image the shared
        // layout sets.
        requireView().findViewById<View>(R.id.document_idcard).apply {
            findViewById<TextView>(R.id.document_name).text = getString(R.string.id_document)
            findViewById<ImageView>(R.id.document_img)
                .setImageResource(R.drawable.ic_id)
            setOnClickListener(IdCardClickListener(f))
        }


        super.onViewCreated(view, savedInstanceState)
    }


}
