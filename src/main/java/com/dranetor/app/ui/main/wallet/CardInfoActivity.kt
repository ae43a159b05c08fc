/*
 * Hosts the card_flow navigation graph in an activity drawn under the status bar with light status
 * bar icons. Back presses go through the nav controller first. A refresh callback finishes the
 * activity.
 */
package com.dranetor.app.ui.main.wallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.navigation.Navigation
import com.dranetor.app.R
import com.dranetor.app.ui.BaseActivity
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar

class CardInfoActivity : BaseActivity(), RefreshListener {

	/**
	 * Pops the nav stack first; the activity's own back handling runs only when nothing can be
	 * popped.
	 */
	override fun onBackPressed() {
		if(!Navigation.findNavController(this, R.id.nav_view).popBackStack())
			super.onBackPressed()

		// If the destination left after the pop has the id card_flow, back is passed to the
		// activity as well.
		if(Navigation.findNavController(this, R.id.nav_view).currentDestination?.id == R.id.card_flow)
			super.onBackPressed()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.nav_layout)
		extendUnderStatusBar()
		setLightStatusBar(true)

		Navigation.findNavController(this, R.id.nav_view)
			.setGraph(R.navigation.card_flow)
	}

	override fun refresh() {
		finish()
	}

	companion object Launcher {
		/**
		 * Does nothing when the context is null.
		 */
		fun start(context: Context?) {
			context?.let {
				val intent = Intent(it, CardInfoActivity::class.java)
				it.startActivity(intent)
			}
		}
	}
}
