/*
 * Hosts a BalanceSelectionFragment in a full-screen container built in code and returns the chosen
 * balance to the caller as an activity result. Launcher.start passes the "type" extra, and
 * onCreate forwards it unchanged as the fragment's "type" argument. The fragment reports back
 * through onBalanceChanged, which sets result code 0 with the "balance" extra and finishes, while
 * a back press sets code 1.
 */
package com.dranetor.app.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar

class BalancePickerActivity : BaseActivity(), BalanceListener {
    companion object Launcher {
        fun start(activity: Activity, type: Int) {
            val intent = Intent(activity, BalancePickerActivity::class.java)
            intent.putExtra("type", type)
            // Started with request code 1, so the caller's onActivityResult receives this screen's
            // result under that code.
            activity.startActivityForResult(intent, 1)
        }
    }

    override fun onBalanceChanged(balance: Balance?) {
        val returnIntent = Intent()
        returnIntent.putExtra("balance", balance)
        setResult(0, returnIntent)
        finish()
    }

    override fun onBackPressed() {
        setResult(1)
        super.onBackPressed()
    }

    private var containerId = View.NO_ID

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("containerId", containerId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Construct main container
        val container = FrameLayout(this)
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        this.setContentView(container)
        // status bar dynamic handling
        extendUnderStatusBar()
        setLightStatusBar(true)
        // After recreation the id saved in onSaveInstanceState is reused, so the fragment restored
        // by the fragment manager finds its container again; a missing or NO_ID value falls back
        // to a freshly generated id.
        container.id = savedInstanceState?.getInt("containerId", View.NO_ID)
            ?.takeIf { it != View.NO_ID } ?: View.generateViewId()
        containerId = container.id

        // Start operation fragment
        if (savedInstanceState != null) return
        val fragmentTransaction = this.supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(container.id,
            com.dranetor.app.ui.send.BalanceSelectionFragment().apply {
                arguments = bundleOf("type" to intent.getIntExtra("type", -1))
            })
        fragmentTransaction.commit()
    }
}
