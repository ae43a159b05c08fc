/*
 * Shows the intro screen and wires its activate and close buttons to navigateToCamera and onCancel
 * of an UploadIntroCallback.
 */
package com.dranetor.app.ui.loyalty.receipt

import android.os.Bundle
import android.view.View
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import kotlinx.android.synthetic.main.fragment_upload_intro.*

class UploadIntroFragment: BaseFragment() {
    override val layoutId = R.layout.fragment_upload_intro

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The callback is resolved once when the view is created, not on each click; if it is
        // null, both buttons do nothing.
        var callback = findParent<UploadIntroCallback>()
        callback = callback ?: activity as? UploadIntroCallback ?: context as? UploadIntroCallback

        activate_button.setOnClickListener {
            callback?.navigateToCamera()
        }

        close_button.setOnClickListener {
            callback?.onCancel()
        }
    }
}
