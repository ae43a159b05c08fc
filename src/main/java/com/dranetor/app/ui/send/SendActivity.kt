/*
 * Runs the send and withdraw flow as one activity that hosts the send_flow navigation graph in
 * nav_view and acts as the callback target for its screens. Screens share state through the
 * overridden properties, such as currency, balance, amount, address, recipient and reference. They
 * call back methods such as clearForm, showError or dismiss, each of which sets the status bar
 * look and then moves the graph to one destination through navigateTo. onCreate must run first,
 * because it reads the launch extras, sets the graph and adds a close button over the content.
 * When opened with a notification code, it confirms a withdrawal at once and routes by the result
 * to the success, error or connection screen.
 */
package com.dranetor.app.ui.send

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.api.error.ApiErrorHandler
import com.dranetor.app.api.error.ErrorResponse
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.ui.BalanceListener
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.PasswordCallback
import com.dranetor.app.ui.components.ActiveInput
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.main.rewards.BlurDialog
import com.dranetor.app.util.BundleField
import com.dranetor.app.util.StatusBarMarginListener
import com.dranetor.app.util.dp
import com.dranetor.app.util.forId
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hideSoftKeyboard
import com.dranetor.app.util.extendsUnderStatusBar
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar
import timber.log.Timber
import java.io.IOException
import retrofit2.HttpException

class SendActivity
    : CoroutineAwareActivity(), SendCallbacks, PasswordCallback, BalanceListener {

    @BundleField
    override var currency: Currency? = null
    @BundleField
    override var balance: Balance? = null
    @BundleField
    override var amount: Double = 0.0
    @BundleField
    override var selectedCurrency: Currency? = null
    // Holds the processing dialog shown while a withdrawal from a notification is being confirmed,
    // and stays null otherwise.
    var rewardsDialog: BlurDialog? = null
    @BundleField
    override var amountType = ActiveInput.typeDefault

    // Written by onPasswordSet when a scanned value comes back; @Volatile makes a write on one
    // thread visible to reads on another.
    @Volatile
    @BundleField
    override var address: String = ""

    override var source: String = ""

    // Starts as "0" and is put back to "0" by onBackPressed on return to the wallet currency
    // screen, together with reference and amountType.
    @BundleField
    override var recipient: String = "0"

    @BundleField
    override var reference: String = "0"
    // Set from the isWithdraw extra in onCreate and forced to true in the notification path.
    @BundleField
    override var isWithdrawal: Boolean? = false
    @BundleField
    override var amountText: String = "0"

    companion object {
        /**
         * Does nothing when context is null. The extra keys "balance" and "isWithdraw" must match
         * the ones onCreate reads back.
         */
        fun start(context: Context?, balance: Balance? = null, withdraw: Boolean? = false) {
            context?.let { ctx ->
                Intent(ctx, SendActivity::class.java).apply {
                    putExtra("balance", balance)
                    putExtra("isWithdraw", withdraw)
                }.also { intent ->
                    ctx.startActivity(intent)
                }
            }
        }
    }

    // Hides the keyboard, then pops back to destinationId if it is already on the back stack, so
    // repeated calls do not stack duplicates. Only when that pop fails does it push a new entry
    // with bundle, so bundle is not applied when an existing entry is reused.
    private fun navigateTo(destinationId: Int, bundle: Bundle? = null) {
        hideSoftKeyboard()
        with(findNavController(R.id.nav_view)) {
            if (!popBackStack(destinationId, false)) {
                navigate(destinationId, bundle)
            }
        }
    }


    // Returns to the input screen with a light status bar, drawing under the status bar.
    override fun clearForm() {
        extendUnderStatusBar()
        setLightStatusBar(true)
        navigateTo(R.id.sendInputFragment)
    }

    // Passes title, message and icon to sendErrorFragment as arguments and leaves the status bar
    // as it is.
    override fun showConfirmation(title: String, message: String, icon: Int) {
        navigateTo(
            R.id.sendErrorFragment,
            bundleOf(
                "title" to title,
                "message" to message,
                "icon" to icon
            )
        )
    }

    // Opens the QR scanner titled with scan_address_qr_code and showTag false; this and the
    // scanner branch of onBackPressed are the places that turn light status bar mode off.
    override fun showSuccess() {
        extendUnderStatusBar()
        setLightStatusBar(false)
        navigateTo(
            R.id.qrCodeScannerFragment, bundleOf(
                "title" to getString(R.string.scan_address_qr_code), "showTag" to false
            )
        )
    }

    // Sends the user to the balance selection screen.
    override fun showFailure() {
        extendUnderStatusBar()
        setLightStatusBar(true)
        navigateTo(R.id.balanceSelectionFragment)
    }

    // Stores the new balance and takes currency from it, so a null balance leaves currency null
    // too, then shows the wallet currency screen.
    override fun onBalanceChanged(balance: Balance?) {
        launchSafe {
            this@SendActivity.balance = balance
            currency = balance?.getCurrency()
            showWalletCurrency()
        }
    }

    // Hands the whole ErrorResponse to sendErrorFragment under the "error" key, the same screen
    // showConfirmation fills with title, message and icon instead.
    override fun showError(error: ErrorResponse) {
        Timber.d("error code ${error.code}")
        Timber.d("error message ${error.message}")
        extendUnderStatusBar()
        setLightStatusBar(true)
        navigateTo(R.id.sendErrorFragment, bundleOf("error" to error))
    }

    // Clears this activity and the ones below it in the task, then starts MainActivity on the
    // dashboard with showMailDialog set to true.
    override fun refresh() {
        finishAffinity()
        MainActivity.start(
            this,
            R.id.nav_dashboard,
            data = bundleOf(
                "showMailDialog" to true
            )
        )
    }

    // Goes to sendSuccessFragment; onCreate calls this once a notification withdrawal is
    // confirmed.
    override fun dismiss() {
        extendUnderStatusBar()
        setLightStatusBar(true)
        navigateTo(R.id.sendSuccessFragment)
    }


    // Pops one entry first, then styles the status bar for the screen now on top. If nothing could
    // be popped, the default back handling runs. Landing on walletCurrencyFragment also resets the
    // form fields, and landing on sendSuccessFragment runs the default back handling as well.
    override fun onBackPressed() {
        if (!findNavController(R.id.nav_view).popBackStack()) {
            super.onBackPressed()
        } else if (findNavController(R.id.nav_view).currentDestination?.id == R.id.walletCurrencyFragment) {
            Timber.d("going back to the wallet currency fragment")
            window.statusBarColor = getColorCompat(R.color.whiteFour)
            recipient = "0"
            reference = "0"
            amountType = ActiveInput.typeDefault
            extendUnderStatusBar(false)
            setLightStatusBar(true)
        } else if (findNavController(R.id.nav_view).currentDestination?.id == R.id.sendSuccessFragment) {
            super.onBackPressed()
        } else if (findNavController(R.id.nav_view).currentDestination?.id == R.id.qrCodeScannerFragment) {
            extendUnderStatusBar()
            setLightStatusBar(false)
        } else {
            extendUnderStatusBar()
            setLightStatusBar(true)
        }
    }


    // The scanned value becomes the address. The pop then returns to the
    // screen that asked for it.
    override fun onPasswordSet(value: String) {
        address = value
        Timber.d(value)
        // Restores the non-extended, light status bar look before popping back from the scanner.
        window.statusBarColor = getColorCompat(R.color.whiteFour)
        extendUnderStatusBar(false)
        setLightStatusBar(true)
        findNavController(R.id.nav_view).popBackStack()
        Timber.d("Dest: ${findNavController(R.id.nav_view).currentDestination?.id}")
    }

    // Unlike the other navigation helpers, it also paints the status bar whiteFour and stops
    // drawing under it, the same look onBackPressed sets for this screen.
    fun showWalletCurrency() {
        window.statusBarColor = getColorCompat(R.color.whiteFour)
        extendUnderStatusBar(false)
        setLightStatusBar(true)
        navigateTo(R.id.walletCurrencyFragment)
    }

    // Navigates to the send confirmation screen.
    override fun goBack() {
        extendUnderStatusBar()
        setLightStatusBar(true)
        navigateTo(R.id.sendConfirmationFragment)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nav_layout)
        launchSafe {
            // A non-empty notification_code switches onCreate into the withdrawal confirmation
            // path below.
            val notificationCode = intent.getStringExtra("notification_code")
            Timber.d("Notification code $notificationCode")
            balance = intent.getParcelableExtra<Balance>("balance")
            // Defaults to false when the extra is missing.
            isWithdrawal = intent.getBooleanExtra("isWithdraw", false)
            currency = balance?.getCurrency()
            setLightStatusBar(true)
            window.statusBarColor = getColorCompat(R.color.whiteFour)
            val navController = findNavController(R.id.nav_view)
            // The graph is set here in code, so navigateTo and onBackPressed rely on this line
            // having run.
            navController.setGraph(R.navigation.send_flow)
            findViewById<FrameLayout>(R.id.main_container).isScrollContainer = true
            extendUnderStatusBar(false)

            val contentView = findViewById<ViewGroup>(R.id.main_container)

            // Close button pinned to the top end corner, below the status bar when drawn under it
            val closeView = ImageView(this@SendActivity).apply {
                // Builds layout params for the container's type, pinning the button to the top
                // right corner in each case.
                when (contentView) {
                    is ConstraintLayout -> {
                        layoutParams = ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topToTop = ConstraintSet.PARENT_ID
                            rightToRight = ConstraintSet.PARENT_ID
                        }
                    }

                    is CoordinatorLayout -> {
                        layoutParams = CoordinatorLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.TOP or Gravity.RIGHT
                        }
                    }

                    is FrameLayout -> {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.TOP or Gravity.RIGHT
                        }
                    }
                }
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                    if (extendsUnderStatusBar()) getStatusBarHeight() else 0
                // The view is added at index 0, under the other children in drawing order, so this
                // raised translationZ is what draws it above them.
                translationZ = 1f
                // The 24dp padding on three sides makes the tappable area larger than the icon.
                setPadding(24.dp, 3.dp, 24.dp, 24.dp)
                setImageResource(R.drawable.ic_close_dialog)
                imageTintList = ColorStateList.valueOf(getColorCompat(R.color.greenyBlue))
                // Tapping it finishes the activity from any screen of the flow.
                setOnClickListener(CloseClickListener(this@SendActivity, contentView, this@SendActivity))
            }

            contentView.addView(closeView, 0)
            // The listener gets the close view and runs on every global layout pass of the
            // container.
            contentView.viewTreeObserver.addOnGlobalLayoutListener(
                StatusBarMarginListener(this@SendActivity, closeView)
            )
            if (!notificationCode.isNullOrEmpty()) {
                rewardsDialog = BlurDialog(
                    this@SendActivity,
                    null,
                    arguments = bundleOf(
                        "autoDismiss" to false,
                        "button_text" to getString(R.string.processing_withdrawal),
                        "button_drawable" to R.drawable.ic_loading,
                        "rotate" to true
                    )
                )
                rewardsDialog?.show()
                isWithdrawal = true
                // The euro_amount text is later parsed as a Double, e.g. "12.50" becomes 12.5 in
                // the Balance below. A missing extra becomes an empty string.
                reference = intent.getStringExtra("euro_amount") ?: ""
                recipient = intent.getStringExtra("amount") ?: ""
                val currencyId = intent.getStringExtra("currency_id")
                // Looks the currency up in GlobalStorage by the numeric currency_id, e.g. "3"
                // becomes id 3.
                currency = GlobalStorage.getCurrencies().forId(currencyId!!.toInt())
                // recipient is the "amount" extra, reference the "euro_amount" extra.
                balance = Balance(currencyId.toInt(), recipient, reference.toDouble())
                try {
                    // On success, the dialog closes and dismiss moves the flow to
                    // sendSuccessFragment.
                    ElipayApi.payment.confirmWithdraw(notificationCode)
                    rewardsDialog?.dismiss()
                    dismiss()
                } catch (e: Exception) {
                    when (e) {
                        is HttpException -> {
                            // When the body holds no parseable error, errorResponse yields null
                            // and only the log runs; the dialog is still closed at the end of the
                            // block.
                            val errors = e.errorResponse()
                            Timber.e(errors.toString())
                            errors?.let { error ->
                                if (e.code() == 403) {
                                    // A 403 goes to ApiErrorHandler instead of the error screen.
                                    ApiErrorHandler.handleErrors(e, this@SendActivity)
                                    rewardsDialog?.dismiss()
                                } else {
                                    rewardsDialog?.dismiss()
                                    showError(error)
                                }
                            }
                        }

                        is IOException -> {
                            // Network failures show the connection issue screen through
                            // showConfirmation.
                            rewardsDialog?.dismiss()
                            showConfirmation(
                                getString(R.string.connection_issue), getString(R.string.check_connection),
                                R.drawable.ic_connection_error
                            )

                        }

                        else -> {
                            rewardsDialog?.dismiss()
                        }
                    }
                }

                // Runs after every outcome, so the dialog is closed even on paths that did not
                // close it above.
                rewardsDialog?.dismiss()
            }
        }
    }

    // Closes the whole send flow by finishing target, which onCreate sets to this activity.
    private class CloseClickListener(
        activity: Activity,
        contentView: ViewGroup,
        private val target: Activity,
    ) : View.OnClickListener {


        override fun onClick(v: View?) {
            target.finish()
        }
    }
}
