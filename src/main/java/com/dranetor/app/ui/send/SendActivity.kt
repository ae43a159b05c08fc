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
import com.dranetor.app.ResourceIds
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
import com.dranetor.app.util.dpToPixels
import com.dranetor.app.util.findById
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hideSoftKeyboard
import com.dranetor.app.util.isExtendingUnderStatusBar
import com.dranetor.app.util.resolveColor
import com.dranetor.app.util.setExtendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar
import timber.log.Timber
import java.io.IOException
import retrofit2.HttpException

class SendActivity
    : CoroutineAwareActivity(), SendCallbacks, PasswordCallback, BalanceListener {

    @BundleField
    private var currency: Currency? = null
    @BundleField
    private var balance: Balance? = null
    @BundleField
    private var amountValue: Double = 0.0
    @BundleField
    private var walletCurrency: Currency? = null
    var rewardsDialog: BlurDialog? = null
    @BundleField
    private var colorRes = ActiveInput.getTypeDefault()

    @Volatile
    @BundleField
    private var input: String = ""

    private var rateText = ""

    @BundleField
    private var amount: String = "0"

    @BundleField
    private var euroAmount: String = "0"
    @BundleField
    private var withdraw: Boolean? = false
    @BundleField
    private var amountText: String = "0"

    companion object {
        /**
         * With a null context nothing is started. The "balance" and "isWithdraw" extras are the
         * ones onCreate reads back.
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

    private fun navigateTo(destinationId: Int, bundle: Bundle? = null) {
        hideSoftKeyboard(this)
        with(findNavController(R.id.nav_view)) {
            // Pops back to the destination if it is already on the back stack, so repeated calls
            // never stack duplicate copies of the same screen. A new entry is pushed only when the
            // pop finds nothing.
            if (!popBackStack(destinationId, false)) {
                navigate(destinationId, bundle)
            }
        }
    }


    override fun setCurrency2(currency: Currency?) {
        this.currency = currency
    }


    // Returns to the input screen, popping back to it when it is already on the stack.
    override fun clearForm() {
        setExtendUnderStatusBar(this)
        setLightStatusBar(this, true)
        navigateTo(R.id.sendInputFragment)
    }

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

    override fun showSuccess() {
        setExtendUnderStatusBar(this)
        // The QR scanner is the one destination that uses a non-light status bar. The back handler
        // applies the same setting when the scanner is on top again.
        setLightStatusBar(this, false)
        navigateTo(
            R.id.qrCodeScannerFragment, bundleOf(
                "title" to getString(R.string.scan_address_qr_code), "showTag" to false
            )
        )
    }

    override fun showFailure() {
        setExtendUnderStatusBar(this)
        setLightStatusBar(this, true)
        navigateTo(R.id.balanceSelectionFragment)
    }

    override fun setCurrency(currency: Currency?) {
        this.walletCurrency = currency
    }

    override fun getAddress(): String {
        return this.input
    }

    override fun setAddress(value: String) {
        this.amountText = value
    }

    // The balance is stored before its currency is read back from it, and only then does the flow
    // move to the wallet currency screen.
    override fun onBalanceChanged(balance: Balance) {
        launchSafe {
            setBalance(balance)
            setCurrency2(balance.getCurrency())
            showWalletCurrency()
        }
    }

    override fun isWithdrawal(): Boolean? {
        return this.withdraw
    }

    override fun showError(error: ErrorResponse) {
        Timber.d("error code ${error.code}")
        Timber.d("error message ${error.message}")
        setExtendUnderStatusBar(this)
        setLightStatusBar(this, true)
        navigateTo(R.id.sendErrorFragment, bundleOf("error" to error))
    }

    override fun getAmountText(): String {
        return this.amountText
    }

    override fun setWithdrawal(value: Boolean?) {
        this.withdraw = value
    }

    override fun getSelectedCurrency(): Currency? {
        return this.walletCurrency
    }

    override fun refresh() {
        // Clears this task's activities before opening the dashboard, so back from there cannot
        // return into the send flow.
        finishAffinity()
        MainActivity.start(
            this,
            R.id.nav_dashboard,
            arguments = bundleOf(
                "showMailDialog" to true
            )
        )
    }

    override fun setNote(value: String) {
        this.input = value
    }

    override fun setMessage(value: String) {
        this.euroAmount = value
    }

    override fun setBalance(balance: Balance?) {
        this.balance = balance
    }

    override fun dismiss() {
        setExtendUnderStatusBar(this)
        setLightStatusBar(this, true)
        navigateTo(R.id.sendSuccessFragment)
    }


    override fun onBackPressed() {
        // The pop runs first, so every branch below reads the destination now on screen and sets
        // the status bar to match it. When nothing is left to pop, the default back handling
        // closes the activity.
        if (!findNavController(R.id.nav_view).popBackStack()) {
            super.onBackPressed()
        } else if (findNavController(R.id.nav_view).currentDestination?.id == R.id.walletCurrencyFragment) {
            Timber.d("going back to the wallet currency fragment")
            window.statusBarColor = getColorCompat(this, R.color.whiteFour)
            setRecipient("0")
            setMessage("0")
            setStep(ActiveInput.getTypeDefault())
            setExtendUnderStatusBar(this, false)
            setLightStatusBar(this, true)
        } else if (findNavController(R.id.nav_view).currentDestination?.id == R.id.sendSuccessFragment) {
            // Returning onto the success screen doesn't stop there; the default back handling also
            // runs and leaves the activity.
            super.onBackPressed()
        } else if (findNavController(R.id.nav_view).currentDestination?.id == R.id.qrCodeScannerFragment) {
            setExtendUnderStatusBar(this)
            setLightStatusBar(this, false)
        } else {
            setExtendUnderStatusBar(this)
            setLightStatusBar(this, true)
        }
    }


    // The value is kept through setNote, so getAddress returns it. The pop then returns to the
    // screen that asked for it.
    override fun onPasswordSet(value: String) {
        setNote(value)
        Timber.d(value)
        window.statusBarColor = getColorCompat(this, R.color.whiteFour)
        setExtendUnderStatusBar(this, false)
        setLightStatusBar(this, true)
        findNavController(R.id.nav_view).popBackStack()
        Timber.d("Dest: ${findNavController(R.id.nav_view).currentDestination?.id}")
    }

    override fun setStep(value: Int) {
        this.colorRes = value
    }

    override fun showWalletCurrency() {
        window.statusBarColor = getColorCompat(this, R.color.whiteFour)
        setExtendUnderStatusBar(this, false)
        setLightStatusBar(this, true)
        navigateTo(R.id.walletCurrencyFragment)
    }

    override fun getReference(): String {
        return this.euroAmount
    }

    override fun getAmount(): Double {
        return this.amountValue
    }

    override fun setRecipient(value: String) {
        this.amount = value
    }

    override fun getStep(): Int {
        return this.colorRes
    }

    override fun getBalance(): Balance? {
        return this.balance
    }

    override fun setCurrencyCode(value: String) {
        this.rateText = value
    }

    override fun getNote(): String {
        return this.amount
    }

    override fun goBack() {
        setExtendUnderStatusBar(this)
        setLightStatusBar(this, true)
        navigateTo(R.id.sendConfirmationFragment)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nav_layout)
        launchSafe {
            val notificationCode = intent.getStringExtra("notification_code")
            Timber.d("Notification code $notificationCode")
            val balance = intent.getParcelableExtra<Balance>("balance")
            setBalance(balance)
            // The withdrawal flag defaults to false when the extra is missing.
            setWithdrawal(intent.getBooleanExtra("isWithdraw", false))
            val currency = getBalance()?.getCurrency()
            setCurrency2(currency)
            setLightStatusBar(this@SendActivity, true)
            window.statusBarColor = getColorCompat(this@SendActivity, R.color.whiteFour)
            val navController = findNavController(R.id.nav_view)
            // The graph must be set before any navigateTo call, because every navigation in this
            // activity goes through this controller.
            navController.setGraph(R.navigation.send_flow)
            findViewById<FrameLayout>(ResourceIds.main_container).isScrollContainer = true
            setExtendUnderStatusBar(this@SendActivity, false)

            val contentView = findViewById<ViewGroup>(ResourceIds.main_container)

            // Close button pinned to the top end corner, below the status bar when drawn under it
            val closeView = ImageView(this@SendActivity).apply {
                when (contentView) {
                    is ConstraintLayout -> {
                        layoutParams = ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            h = ConstraintSet.PARENT_ID
                            g = ConstraintSet.PARENT_ID
                        }
                    }

                    is CoordinatorLayout -> {
                        layoutParams = CoordinatorLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            c = Gravity.TOP or Gravity.RIGHT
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
                    if (isExtendingUnderStatusBar(this@SendActivity)) getStatusBarHeight(this@SendActivity) else 0
                // Without this, siblings at the same elevation that are added after it would draw
                // over the button.
                translationZ = 1f
                setPadding(24.dpToPixels(), 3.dpToPixels(), 24.dpToPixels(), 24.dpToPixels())
                setImageResource(R.drawable.ic_close_dialog)
                imageTintList = ColorStateList.valueOf(resolveColor(this@SendActivity, R.color.greenyBlue))
                setOnClickListener(CloseClickListener(this@SendActivity, contentView, this@SendActivity))
            }

            // Index 0 makes the close button the first child, which is drawn first. translationZ
            // on it lifts it back above its siblings.
            contentView.addView(closeView, 0)
            contentView.viewTreeObserver.addOnGlobalLayoutListener(
                StatusBarMarginListener(this@SendActivity, closeView)
            )
            // A non-empty notification code means this launch confirms a withdrawal. The amounts
            // and the currency come from the extras, not from a selection in the flow.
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
                setWithdrawal(true)
                setMessage(intent.getStringExtra("euro_amount") ?: "")
                setRecipient(intent.getStringExtra("amount") ?: "")
                val currencyId = intent.getStringExtra("currency_id")
                val currency = GlobalStorage.getCurrencies().findById(currencyId.toInt())
                setCurrency2(currency)
                // getNote() returns the value just stored by setRecipient (the "amount" extra).
                // getReference() returns the value stored by setMessage (the "euro_amount" extra).
                val balance = Balance(currencyId.toInt(),getNote(), getReference().toDouble())
                setBalance(balance)
                try {
                    // On success the dialog closes and dismiss() moves to the success screen.
                    ElipayApi.payment.confirmWithdraw(notificationCode)
                    rewardsDialog?.dismiss()
                    dismiss()
                } catch (e: Exception) {
                    when (e) {
                        is HttpException -> {
                            val errors = e.errorResponse()
                            Timber.e(errors.toString())
                            errors?.let { error ->
                                if (e.code() == 403) {
                                    ApiErrorHandler.handleErrors(e, this@SendActivity)
                                    rewardsDialog?.dismiss()
                                } else {
                                    rewardsDialog?.dismiss()
                                    showError(error)
                                }
                            }
                        }

                        is IOException -> {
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

                // Runs on every path through the try block, so the loading dialog never stays
                // open, including when no branch above closed it.
                rewardsDialog?.dismiss()
            }
        }
    }

    private class CloseClickListener(
        activity: Activity,
        contentView: ViewGroup,
        private val target: Activity,
    ) : View.OnClickListener {


        /**
         * Finishes the whole activity, whatever screen of the send flow is showing.
         */
        override fun onClick(v: View?) {
            target.finish()
        }
    }
}
