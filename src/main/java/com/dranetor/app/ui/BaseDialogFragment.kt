/*
 * Dialog fragment base that inflates the subclass layout, lets initView fill it, and shows it
 * inside an AlertDialog with a rounded background. After the view is torn down, releaseViews runs,
 * and a result of 1 for request 5 calls onReAuthenticated.
 */
package com.dranetor.app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import com.dranetor.app.R

abstract class BaseDialogFragment : DialogFragment() {

    @get:LayoutRes
    abstract val viewLayoutId: Int
    lateinit var innerView: View
        private set
    abstract fun initView(view: View, instanceState: Bundle?)
    abstract fun releaseViews()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated without a parent, since the AlertDialog adopts it through setView.
        innerView = LayoutInflater.from(requireContext()).inflate(viewLayoutId, null, false)
        initView(innerView, savedInstanceState)
        return AlertDialog.Builder(requireContext()).setView(innerView).create().also {
            // The window can be null, in which case no background is set.
            it.window?.setBackgroundDrawableResource(R.drawable.bg_rounded_15dp)
        }
    }

    open fun onReAuthenticated() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 5 answered with result 1: the user has authenticated again
        if (requestCode == 5 && resultCode == 1)
            onReAuthenticated()
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseViews()
    }
}
