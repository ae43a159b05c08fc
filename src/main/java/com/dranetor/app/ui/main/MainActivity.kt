/*
 * Hosts the main screen. A bottom navigation bar drives the Navigation controller in main_view,
 * slides an indicator under the chosen item and keeps two structures: a saved-argument bundle per
 * destination and a custom back stack of earlier destinations. Extras on the launch intent are
 * read in onCreate and again in onNewIntent; a requested tab waits in pendingNavigation until the
 * selection listener merges its bundle into that tab's arguments, so the listener must be
 * installed before those extras are handled. A floating button expands a three-item menu whose
 * actions depend on the KYC status, and a local broadcast opens a card-added dialog.
 */
package com.dranetor.app.ui.main

import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.loyalty.PaymentLoyaltyStatus
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.deposit.DepositActivity
import com.dranetor.app.ui.kyc.KycStatusActivity
import com.dranetor.app.ui.kycNew.UnlockKycDialog
import com.dranetor.app.ui.loyalty.ClaimRewardActivity
import com.dranetor.app.ui.main.dashboard.HowToBuyCryptoDialog
import com.dranetor.app.ui.main.rewards.ClaimRewardDialogFragment
import com.dranetor.app.ui.main.rewards.InviteFriendsDialog
import com.dranetor.app.ui.main.wallet.CardAddedDialog
import com.dranetor.app.ui.main.wallet.CardInfoActivity
import com.dranetor.app.ui.main.wallet.WalletListener
import com.dranetor.app.ui.payment.PaymentActivity
import com.dranetor.app.ui.send.SendActivity
import com.dranetor.app.util.KycTier
import com.dranetor.app.util.animateFloat
import com.dranetor.app.util.canUseElipay
import com.dranetor.app.util.dp
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.registerLocalReceiver
import com.dranetor.app.util.unregisterLocalReceiver
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList
import com.wangjie.rapidfloatingactionbutton.listener.OnRapidFloatingButtonSeparateListener
import java.util.LinkedList
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class MainActivity : CoroutineAwareActivity(), RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener<Int>, WalletListener {

    companion object IntentLauncher {
        /**
         * Builds an explicit intent and adds each extra only when it is non-null; a null context
         * starts nothing. The "fragment" value is later assigned to bottom_nav.selectedItemId, so
         * it must be a bottom menu item id.
         */
        fun start(context: Context?, fragment: Int? = null, data: Bundle? = null) {
            context?.let {
                val i = Intent(it, MainActivity::class.java)
                fragment?.let {
                    i.putExtra("fragment", fragment)
                }

                data?.let {
                    i.putExtra("data", it)
                }
                it.startActivity(i)
            }
        }
    }

    /**
     * Holds the tab restored by back. The listener treats a selection of this id as already
     * handled: it resets the value to 0 and returns without pushing or navigating, so restoring a
     * tab does not add it back onto backStack.
     */
    private var currentTab = 0
    private var fabExpanded = false
    /**
     * One-shot flag read and cleared when the stores tab is selected.
     */
    private var showEliStores = false

    /**
     * Menu item id and argument bundle from a launch intent. It waits until that tab is selected,
     * gets merged into its arguments and is then cleared.
     */
    private var pendingNavigation: Pair<Int, Bundle>? = null

    /**
     * Parse data received from notifications
     */
    private fun handleNotificationData() {
        // Each extra is removed once it is handled, so a later call on the same intent does not
        // repeat the navigation or the popups.
        if (intent.hasExtra("fragment")) {
            val fragmentId = intent.getIntExtra("fragment", -1)
            val data = intent.getBundleExtra("data")

            pendingNavigation = Pair(fragmentId, data ?: bundleOf())

            // Assigning the id fires the selection listener, which merges the pending bundle. If
            // the tab is already selected, the listener's else branch navigates again with it.
            bottom_nav.selectedItemId = fragmentId

            intent.removeExtra("fragment")
            intent.removeExtra("data")
        }

        if (intent.getBooleanExtra("referralPopup", false)) {
            // The referral link is fetched before the dialog can open; the extra is removed only
            // after the dialog is shown.
            launchSafe {
                val data = ElipayApi.loyalty.getRefferalLink().referral_link

                InviteFriendsDialog(data).show(supportFragmentManager, null)

                intent.removeExtra("referralPopup")
            }
        }

        // The claim dialog appears only for a positive remaining amount. The extra is removed
        // inside showClaimDialog.
        intent.getParcelableExtra<PaymentLoyaltyStatus>("loyaltyStatus")?.takeIf { r -> r.remainingAmount > 0.0 }?.let { status ->
            showClaimDialog(status)
        }

        if (intent.getBooleanExtra("howto_popup", false)) {
            HowToBuyCryptoDialog().show(supportFragmentManager, null)
            intent.removeExtra("howto_popup")
        }
    }

    private fun showClaimDialog(status: PaymentLoyaltyStatus) {
        val dialog = ClaimRewardDialogFragment.newInstance(status)
        intent.removeExtra("loyaltyStatus")
        // Passes the value from the dialog's callback on to ClaimRewardActivity.
        dialog.claimListener = {
            ClaimRewardActivity.start(this, null, it, false)
        }

        dialog.show(supportFragmentManager, null)
    }

    fun selectTab(id: Int) {
        bottom_nav.selectedItemId = id
    }

    /**
     * Argument bundles keyed by destination id, filled through saveState and passed to navigate.
     * The listener writes extra keys into the stored bundle itself, so those keys persist for
     * later visits.
     */
    private val savedStates = SparseArray<Bundle>()

    /**
     * Used as a stack: push and pop both work at the head. Selecting a tab first removes the first
     * matching id, then pushes the destination being left.
     */
    private val backStack = LinkedList<Int>()

    fun saveState(id: Int, cache: Bundle) {
        savedStates.put(id, cache)
    }

    override fun onViewCard() {
        CardInfoActivity.start(this)
    }

    fun openStoresWithEli() {
        showEliStores = true
        bottom_nav.selectedItemId = R.id.nav_stores
    }

    override fun onBackPressed() {
        // Back first collapses an expanded FAB menu, however it was expanded.
        if (fab_layout.isExpanded) {
            main_fab.performClick()
            return
        }

        if (backStack.isNotEmpty()) {
            // Trace: start on A, select B (stack [A]), select C (stack [B, A]). Back pops B,
            // navigates there with B's saved bundle and selects B; the listener sees currentTab
            // and skips the push. A second back gives A, and a third reaches super.
            currentTab = backStack.pop()

            val navController = Navigation.findNavController(this, R.id.main_view)
            navController.navigate(currentTab, savedStates.get(currentTab))

            bottom_nav.selectedItemId = currentTab

            // On settings the button stops taking clicks at once, fades over 300 ms and is then
            // removed from layout. Other tabs make it clickable and visible before it fades in.
            if (bottom_nav.selectedItemId == R.id.nav_settings) {
                main_fab.isClickable = false
                main_fab.animateFloat("alpha", 300, 0f)
                main_fab.postDelayed({
                    main_fab.visibility = View.GONE
                }, 300)
            } else {
                main_fab.isClickable = true
                main_fab.visibility = View.VISIBLE
                main_fab.animateFloat("alpha", 300, 1f)
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        registerLocalReceiver("showCardSavedDialog", cardSavedReceiver)

        // The light status bar flag exists only from API 23. The layout flags let content draw
        // under the status bar.
        val hideFlags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                } else {
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                }

        val selectedOrder = bottom_nav.menu.findItem(bottom_nav.selectedItemId).order

        window.decorView.systemUiVisibility = hideFlags

        val navController = Navigation.findNavController(this, R.id.main_view)

        bottom_nav.setOnNavigationItemSelectedListener { item ->
            // Slide the indicator under the selected item, keeping it 18dp away from both edges
            val itemWidth = bottom_nav.width / 5
            // Example: bar 1000 px wide and indicator 40 px gives itemWidth 200 and offset 80, so
            // the item with order 2 moves to 80 + 400 = 480 before clamping. The division by 5
            // assumes five menu items.
            val indicatorOffset = (itemWidth - item_indicator.width) / 2
            val indicatorX = Math.min(
                    Math.max(18f.dp, indicatorOffset + itemWidth * item.order),
                    bottom_nav.width - 18f.dp)
            val animator = ObjectAnimator.ofFloat(item_indicator, "translationX", indicatorX.toFloat())
            animator.duration = 300L
            animator.start()

            Timber.d("Screen opened: %s", item.itemId.toString())

            // A match here is the selection made by onBackPressed.
            if (item.itemId == currentTab) {
                currentTab = 0
                return@setOnNavigationItemSelectedListener true
            }

            val pending = pendingNavigation

            // During this callback selectedItemId still holds the previous item, so this branch
            // handles a real tab change. The else branch handles the current tab being selected
            // again, and it navigates only when pending arguments exist.
            if (bottom_nav.selectedItemId != item.itemId) {
                backStack.remove(item.itemId)
                // Requires the controller to already have a current destination.
                backStack.push(navController.currentDestination!!.id)


                // When nothing is saved, a fresh empty bundle is used and is not stored.
                val cache: Bundle = savedStates.get(item.itemId) ?: bundleOf()

                if (item.itemId == R.id.nav_stores) {
                    cache.putBoolean("showEliStores", showEliStores)
                    showEliStores = false
                }

                if (item.itemId == R.id.nav_settings) {
                    main_fab.animateFloat("alpha", 300, 0f)
                    main_fab.postDelayed({
                        // Checks the tab again so the hide is skipped if another tab was chosen
                        // within the 300 ms.
                        if (bottom_nav.selectedItemId == R.id.nav_settings)
                            main_fab.visibility = View.GONE
                    }, 300)
                } else {
                    main_fab.animateFloat("alpha", 300, 1f)
                    main_fab.visibility = View.VISIBLE
                }

                // Pending arguments for a different tab stay queued.
                if (pending != null && item.itemId == pending.first) {
                    cache.putAll(pending.second)
                    pendingNavigation = null
                }

                navController.navigate(item.itemId, cache)

                return@setOnNavigationItemSelectedListener true
            } else {
                if (pending != null) {
                    val cache: Bundle = savedStates.get(item.itemId) ?: bundleOf()

                    if (item.itemId == pending.first) {
                        cache.putAll(pending.second)
                        pendingNavigation = null
                    }

                    navController.navigate(item.itemId, cache)
                }
            }

            // Returning true marks the item as selected.
            true
        }

        // The list order sets the positions 0, 1 and 2 that onRFACItemIconClick switches on: pay
        // with QR, send, receive.
        val rfaContent = AnimatedLabelListContent(this).apply {
            val items =
                    listOf(
                            RFACLabelItem<Int>().setLabel(getString(R.string.pay_with_qr)).setIconNormalColor(this@MainActivity.getColorCompat(R.color.greenyBlue))
                                    .setIconPressedColor(this@MainActivity.getColorCompat(R.color.greenyBlue)).setLabelBackgroundDrawable(getDrawable(R.drawable.transparent))
                                    .setLabelColor(Color.BLACK).setResId(R.drawable.qr_icon),
                            RFACLabelItem<Int>().setLabel(getString(R.string.send)).setIconNormalColor(this@MainActivity.getColorCompat(R.color.greenyBlue))
                                    .setIconPressedColor(this@MainActivity.getColorCompat(R.color.greenyBlue)).setLabelBackgroundDrawable(getDrawable(R.drawable.transparent))
                                    .setLabelColor(Color.BLACK).setResId(R.drawable.ic_transfer_btn),
                            RFACLabelItem<Int>().setLabel(getString(R.string.receive)).setIconNormalColor(this@MainActivity.getColorCompat(R.color.greenyBlue))
                                    .setIconPressedColor(this@MainActivity.getColorCompat(R.color.greenyBlue)).setLabelBackgroundDrawable(getDrawable(R.drawable.transparent))
                                    .setLabelColor(Color.BLACK).setResId(R.drawable.ic_receive_icon))
            setOnRapidFloatingActionContentLabelListListener(this@MainActivity)
            setItems(items)
        }

        fab_layout.setClipChildren(false)
        fab_layout.setClipToPadding(false)

        val fabController = FabController(fab_layout, main_fab, rfaContent)
        fabController.attach()

        main_fab.setOnRapidFloatingButtonSeparateListener(
                object : OnRapidFloatingButtonSeparateListener {
                    override fun onRFABClick() {
                        fabExpanded = !fabExpanded
                    }
                }
        )

        // Runs after the listener is set, so selecting the requested tab goes through the
        // pending-argument merge.
        handleNotificationData()

        // Runs after the bar is laid out and hides the button if settings is the selected tab at
        // that point.
        bottom_nav.post {
            if (bottom_nav.selectedItemId == R.id.nav_settings) {
                main_fab.visibility = View.GONE
            }
        }
    }

    override fun onDestroy() {
        // Matches the registration made in onCreate.
        unregisterLocalReceiver(cardSavedReceiver)
        super.onDestroy()
    }

    private val cardSavedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Waits two seconds before showing the dialog.
            launch {
                delay(2000L)

                CardAddedDialog().show(supportFragmentManager, null)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Replaces the stored intent so handleNotificationData reads the new extras.
        setIntent(intent)
        super.onNewIntent(intent)
        handleNotificationData()
    }

    override fun onRFACItemIconClick(position: Int, item: RFACLabelItem<Int>) {
        launchSafe {
            // Actions run only when the KYC status allows it. Otherwise the user goes to the
            // status screen while verification is in progress, or sees the unlock dialog.
            val status = GlobalStorage.getKycStatus()

            if (!status.canUseElipay()) {
                if (status.verification_in_progress) {
                    KycStatusActivity.start(this@MainActivity, KycTier.VERIFICATION)
                } else {
                    UnlockKycDialog().show(supportFragmentManager, null)
                }
            } else {
                // Any position other than 0, 1 or 2 does nothing.
                when (position) {
                    0 -> {
                        PaymentActivity.launch(this@MainActivity)
                    }
                    1 -> {
                        SendActivity.start(this@MainActivity)
                    }
                    2 -> {
                        DepositActivity.start(this@MainActivity)
                    }
                }
            }

            // Collapses the menu after every tap, including taps blocked by the KYC check.
            main_fab.performClick()
        }
    }

    override fun onCloseCard() {
    }


    override fun onRFACItemLabelClick(position: Int, item: RFACLabelItem<Int>) {
    }
}
