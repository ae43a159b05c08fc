/*
 * Shows the upload-failed screen and forwards its two buttons to an UploadFailedCallback: retry
 * goes to onRetry, later goes to onCancel. The receiver is looked up on each click, trying
 * findParent first, then the activity, then the context.
 */
package com.dranetor.app.ui.loyalty.receipt

import android.os.Bundle
import android.view.View
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment
import kotlinx.android.synthetic.main.fragment_upload_failed.*

class UploadFailedFragment : BaseFragment() {
    override val layoutId = R.layout.fragment_upload_failed

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        retry_button.setOnClickListener {
            // If nothing in that chain implements the callback, the click does nothing.
            var parent = this.findParent<UploadFailedCallback>()
            if (parent == null) {
                parent = this.activity as? UploadFailedCallback ?: this.context as? UploadFailedCallback
            }
            parent?.onRetry()
        }
        later_button.setOnClickListener {
            var parent = this.findParent<UploadFailedCallback>()
            if (parent == null) {
                parent = this.activity as? UploadFailedCallback ?: this.context as? UploadFailedCallback
            }
            parent?.onCancel()
        }
    }
}
