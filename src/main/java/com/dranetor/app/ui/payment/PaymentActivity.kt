/*
 * Runs the payment flow for one scanned or passed-in payment code inside a single activity whose
 * screens are navigation destinations in R.id.main_view. onPasswordSet turns the code into a
 * payment id, loads the payment, balances and KYC limits, then routes to the currency picker or a
 * failure screen. onPaymentOptionSelected stores the chosen option for the confirmation screen,
 * and onClose submits it and shows success or failure. While a payment is open, paymentJob checks
 * its status through launchTimedTask, and a cancelled, auto-closed or permission-denied payment
 * leads to the failure screen. Shared fields are `payment`, `paymentOption`, `balances`,
 * `loyaltyStatus` and the `processing` flag, which blocks a second scan until refresh or the error
 * path clears it.
 */
package com.dranetor.app.ui.payment

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation
import com.crashlytics.android.Crashlytics
import com.dranetor.app.R
import com.dranetor.app.ScreenStack
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.api.error.ApiErrorHandler
import com.dranetor.app.api.error.ApiErrorType
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.api.loyalty.PaymentLoyaltyStatus
import com.dranetor.app.api.payment.Payment
import com.dranetor.app.api.payment.PaymentOption
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.PasswordCallback
import com.dranetor.app.ui.loyalty.ClaimRewardActivity
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.notifications.NotificationActivity
import com.dranetor.app.ui.notifications.NotificationModel
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.StatusBarMarginListener
import com.dranetor.app.util.contains
import com.dranetor.app.util.notificationsEnabled
import com.dranetor.app.util.dp
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.extendsUnderStatusBar
import com.dranetor.app.util.launchTimedTask
import com.dranetor.app.util.parseQuery
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar
import com.google.gson.Gson
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException
import timber.log.Timber

class PaymentActivity : CoroutineAwareActivity(),
    PaymentOptionListener,
    PasswordCallback,
    CloseListener,
    Refreshable,
    PaymentDialogListener
{
    // Becomes true only when the activity was started with a "paymentData" extra, and is passed to
    // most result screens as "isOnline".
    private var online: Boolean? = false

    // Set in onPasswordSet and read by every later step; onPaymentOptionSelected and onClose need
    // it to be set already.
    lateinit var payment: Payment
    // Set by onPaymentOptionSelected; onClose and its retry screens read it, so it must be
    // selected before the payment is submitted.
    private lateinit var paymentOption: PaymentOption
    private lateinit var balances: List<Balance>
    /** The balances once loaded, else null: a status can end the payment before they arrive. */
    private val loadedBalances get() = if (::balances.isInitialized) balances else null
    // Filled by onClose after a successful payment; onClaim reads it, so claiming is only valid
    // after a success.
    private lateinit var loyaltyStatus: PaymentLoyaltyStatus
    // Set under synchronized(this) in onPasswordSet and cleared from refresh and the error path;
    // @Volatile makes these writes visible across threads.
    @Volatile var processing = false
    private var paymentDataHandled = false
    // Holds the status check started in onResume or onPasswordSet; it is cancelled on a terminal
    // status, on submit in onClose and in onDestroy.
    var paymentJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        extendUnderStatusBar()
        setLightStatusBar(false)

        // close button placed in the top corner of the container
        val container: ViewGroup = findViewById<ConstraintLayout>(R.id.main_container)
        // The close button is built in code and then given layout params that match the
        // container's type, so it sits in the top right corner whatever the root layout is.
        val closeButton = ImageView(this)

        when (container) {
            is CoordinatorLayout -> {
                val params = CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.TOP or Gravity.RIGHT
                closeButton.layoutParams = params
            }
            is ConstraintLayout -> {
                val params = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.topToTop = ConstraintSet.PARENT_ID
                params.rightToRight = ConstraintSet.PARENT_ID
                closeButton.layoutParams = params
            }
            is FrameLayout -> {
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.TOP or Gravity.RIGHT
                closeButton.layoutParams = params
            }
        }

        (closeButton.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            if (extendsUnderStatusBar()) {
                getStatusBarHeight()
            } else {
                0
            }

        // The button is inserted at index 0, so it would be drawn below its siblings; a raised Z
        // puts it above them.
        closeButton.translationZ = 1.0f
        closeButton.setPadding(24.dp, 3.dp, 24.dp, 24.dp)
        closeButton.setImageResource(R.drawable.ic_close_dialog)
        closeButton.imageTintList = ColorStateList.valueOf(getColorCompat(R.color.greenyBlue))
        // Closing leaves the flow for the main screen instead of going back through the payment
        // screens.
        closeButton.setOnClickListener {
            MainActivity.start(this)
            finish()
        }
        container.addView(closeButton, 0)

        container.viewTreeObserver.addOnGlobalLayoutListener(
            StatusBarMarginListener(this, closeButton)
        )

        val data = intent.getStringExtra("paymentData")

        val navController = Navigation.findNavController(this, R.id.main_view)
        // With an extra present the loading screen is shown at once, while onResume starts the
        // actual lookup.
        if (data != null) {
            online = true
            navController.navigate(R.id.loadingFragment)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        paymentJob?.cancel()
    }

    override fun onResume() {
        super.onResume()

        // The extra stays on the intent so a recreated activity loads it again; the flag limits
        // handling to the first resume of this instance.
        val data = intent.getStringExtra("paymentData")
        // Example: on first resume the flag is false, so the data goes to onPasswordSet; returning
        // from another screen leaves it true, and the payment is not loaded twice.
        if (data != null && !paymentDataHandled) {
            paymentDataHandled = true
            online = true
            onPasswordSet(data)
        }

        // Only after a payment has been loaded, as on later resumes, is the status check restarted
        // here; the first check comes from onPasswordSet.
        if (::payment.isInitialized) {
            paymentJob = launchTimedTask(500) {
                val navController = Navigation.findNavController(this@PaymentActivity, R.id.main_view)
                try {
                    // The loaded result is named `payment` too, so the id is read through
                    // this@PaymentActivity from the field.
                    val payment = ElipayApi.payment.paymentDetails(this@PaymentActivity.payment.id, false)
                    Timber.d(payment.status)
                    // Cancelled and Auto Closed are the terminal statuses handled here; each shows
                    // the failure screen and cancels the job so that no further check navigates
                    // again.
                    if (payment.status == "Cancelled") {
                        navController.navigate(
                            R.id.paymentFailedFragment, bundleOf(
                                "payment" to payment,
                                "balances" to loadedBalances,
                                "title" to getString(R.string.payment_interrupted),
                                "message" to getString(R.string.transaction_interrupted_by_merchant),
                                "icon" to R.drawable.rocket_crash_red
                            )
                        )
                        paymentJob?.cancel()
                    }
                    if (payment.status == "Auto Closed") {
                        navController.navigate(
                            R.id.paymentFailedFragment, bundleOf(
                                "payment" to payment,
                                "balances" to loadedBalances,
                                "title" to getString(R.string.payment_expired),
                                "message" to getString(R.string.payment_expired_message),
                                "icon" to R.drawable.rocket_crash_red
                            )
                        )
                        paymentJob?.cancel()
                    }
                } catch (e: HttpException) {
                    // A PERMISSION_DENIED error body counts as a payment interrupted by the
                    // merchant; an HttpException whose body can't be read as an error response is
                    // rethrown.
                    e.errorResponse()?.let {
                        if (it.type == ApiErrorType.PERMISSION_DENIED) {
                            navController.navigate(
                                R.id.paymentFailedFragment, bundleOf(
                                    "payment" to payment,
                                    "balances" to loadedBalances,
                                    "title" to getString(R.string.payment_interrupted),
                                    "message" to getString(R.string.transaction_interrupted_by_merchant),
                                    "icon" to R.drawable.rocket_crash_red
                                )
                            )
                        }
                    } ?: run {
                        throw e
                    }
                    // Reached for any error with a readable body, so the check stops even when the
                    // type is not PERMISSION_DENIED.
                    paymentJob?.cancel()
                }
            }
        }
    }

    override fun onPaymentOptionSelected(paymentOption: PaymentOption) {
        // Kept for onClose, which submits this option once the confirmation screen closes.
        this.paymentOption = paymentOption
        val navController = Navigation.findNavController(this, R.id.main_view)
        navController.navigate(
            R.id.confirmationFragment, bundleOf(
                "payment" to payment,
                "paymentOption" to paymentOption,
                "balances" to balances
            )
        )
    }

    // Receives the scanned or passed-in code and drives the whole lookup; once it has finished,
    // the result is a navigation to the picker or a failure screen.
    override fun onPasswordSet(value: String) {
        // ignore a new scan while one is still being handled
        synchronized(this) {
            if (processing) {
                return
            }
            processing = true
        }
        val navController = Navigation.findNavController(this, R.id.main_view)
        launch {
            try {
                // The id is resolved in three ways, tried in order: the code as JSON with a
                // payment_id field; if parsing fails, a bitcoincash URI read from its query;
                // otherwise a server lookup of the latest payment for that value.
                val paymentId = try {
                    val qrData = Gson().fromJson(value, QrCodeData::class.java)
                    qrData.payment_id
                } catch (e: Exception) {
                    if (value.startsWith("bitcoincash:")) {
                        // Example: "bitcoincash:addr?amount=1&elipay_id=abc" splits on "?" into a
                        // last part "amount=1&elipay_id=abc", and elipay_id gives "abc"; without
                        // elipay_id the gocrypto_id value is used.
                        val query = value.split("?").last()
                        query.parseQuery()["elipay_id"]?.firstOrNull()
                            ?: query.parseQuery()["gocrypto_id"]!!.firstOrNull()
                    } else {
                        val response = ElipayApi.payment.lastPayment(value)
                        response.payment_id
                    }
                }
                // A null id fails here and falls to the outer catch, which treats it like any
                // other failed scan.
                payment = ElipayApi.payment.paymentDetails(paymentId!!, true)
                // The check is started before balances and limits are loaded, so a payment
                // cancelled meanwhile still reaches the failure screen; loadedBalances may then be
                // null.
                paymentJob = launchTimedTask(500) {
                    try {
                        // Each check uses the id resolved above, not the field, so a later change
                        // to the field does not change which payment is watched.
                        val payment = ElipayApi.payment.paymentDetails(paymentId, false)
                        Timber.d(payment.status)
                        if (payment.status == "Cancelled") {
                            navController.navigate(
                                R.id.paymentFailedFragment, bundleOf(
                                    "payment" to payment,
                                    "balances" to loadedBalances,
                                    "title" to getString(R.string.payment_interrupted),
                                    "message" to getString(R.string.transaction_interrupted_by_merchant),
                                    "icon" to R.drawable.rocket_crash_red,
                                    "isOnline" to online
                                )
                            )
                            paymentJob?.cancel()
                        }
                        if (payment.status == "Auto Closed") {
                            navController.navigate(
                                R.id.paymentFailedFragment, bundleOf(
                                    "payment" to payment,
                                    "balances" to loadedBalances,
                                    "title" to getString(R.string.payment_expired),
                                    "message" to getString(R.string.payment_expired_message),
                                    "icon" to R.drawable.rocket_crash_red,
                                    "isOnline" to online
                                )
                            )
                            paymentJob?.cancel()
                        }
                    } catch (e: HttpException) {
                        e.errorResponse()?.let {
                            if (it.type == ApiErrorType.PERMISSION_DENIED) {
                                navController.navigate(
                                    R.id.paymentFailedFragment, bundleOf(
                                        "payment" to payment,
                                        "balances" to loadedBalances,
                                        "title" to getString(R.string.payment_interrupted),
                                        "message" to getString(R.string.transaction_interrupted_by_merchant),
                                        "icon" to R.drawable.rocket_crash_red,
                                        "isOnline" to online
                                    )
                                )
                            }
                        } ?: run {
                            throw e
                        }
                        paymentJob?.cancel()
                    }
                }
                // Only balances in a currency that the payment accepts are kept, which sets the
                // options the picker can offer.
                balances = ElipayApi.balance.getBalances().filter { balance ->
                    payment.payment_options!!.contains { it.currency == balance.currency }
                }
                val kycStatus = GlobalStorage.getKycStatus()
                // At least one accepted balance must cover the full amount on its own; euro_amount
                // values are not summed across currencies.
                val sufficientBalances = balances.any { it.euro_amount >= payment.amount.toDouble() }
                // Example: amount 30 with current_status 980 against monthly_limit 1000 gives 1010
                // > 1000, so the monthly limit screen is shown; a null limit becomes
                // Double.MAX_VALUE and never triggers.
                val exceedsMonthlyLimit =
                    payment.amount.toDouble() + (kycStatus.current_status?.toDouble()
                        ?: 0.0) > (kycStatus.status.rules.monthly_limit?.toDouble()
                        ?: Double.MAX_VALUE)
                // The same sum is checked against full_limit; the failure screen for it gets
                // "kycUnlock".
                val exceedsTier1Limit = payment.amount.toDouble() + (kycStatus.current_status?.toDouble() ?: 0.0) > (kycStatus.status.rules.full_limit?.toDouble() ?: Double.MAX_VALUE)
                setLightStatusBar(true)
                // Order of checks: the monthly limit goes before the tier-1 limit, and both before
                // balance sufficiency, so a payer over a limit sees the limit message even with
                // enough funds.
                if (exceedsMonthlyLimit) {
                    navController.navigate(
                        R.id.paymentFailedFragment, bundleOf(
                            "payment" to payment,
                            "balances" to balances,
                            "message" to getString(R.string.purchase_exceed_monthly_limit),
                            "icon" to R.drawable.rocket_crash_red,
                            "isOnline" to online
                        )
                    )
                } else if (exceedsTier1Limit) {
                    navController.navigate(
                        R.id.paymentFailedFragment, bundleOf(
                            "payment" to payment,
                            "balances" to balances,
                            "message" to getString(R.string.tier1_limit_error),
                            "icon" to R.drawable.rocket_crash_red,
                            "kycUnlock" to true,
                            "isOnline" to online
                        )
                    )
                } else if (sufficientBalances) {
                    navController.navigate(
                        R.id.currencyPickerFragment, bundleOf(
                            "balances" to balances,
                            "payment" to payment
                        )
                    )
                } else {
                    navController.navigate(
                        R.id.paymentFailedFragment, bundleOf(
                            "payment" to payment,
                            "balances" to balances,
                            "title" to getString(R.string.insufficient_funds),
                            "message" to getString(R.string.payment_funds_error),
                            "icon" to R.drawable.rocket_crash_red,
                            "isOnline" to online
                        )
                    )
                }
            } catch (e: Exception) {
                // Only network failures get their own screen here; other failures stay on the
                // current screen and rely on the broadcast below.
                if (e is IOException) {
                    setLightStatusBar(true)
                    navController.navigate(
                        R.id.paymentFailedFragment, bundleOf(
                            "payment" to if (::payment.isInitialized) payment else null,
                            "balances" to loadedBalances,
                            "title" to getString(R.string.connection_issue),
                            "message" to getString(R.string.check_connection),
                            "icon" to R.drawable.ic_connection_error
                        )
                    )
                }
                val error = (e as? HttpException)?.errorResponse()
                Crashlytics.log(error.toString())
                // After an error the flag stays set, and new scans are ignored until the delayed
                // reset below or a refresh.
                processing = true
                Timber.d("exception ${(e as? HttpException)?.errorResponse()}")
                // The "QrCodeError" broadcast tells listeners in this process, through
                // LocalBroadcastManager, that the scan failed.
                LocalBroadcastManager.getInstance(this@PaymentActivity)
                    .sendBroadcast(Intent("QrCodeError"))
                Crashlytics.logException(e)
                if (e is HttpException) {
                    // For 401 or 403 the token-expired handler runs and scanning is unblocked at
                    // once, without the two-second wait.
                    if (e.code() == 403 || e.code() == 401) {
                        ApiErrorHandler.handleTokenExpired(this@PaymentActivity)
                        processing = false
                    }
                }
                // The reset runs in its own coroutine, so the error handling above returns without
                // waiting for the delay.
                launch {
                    delay(2000)
                    processing = false
                }
            }
        }
    }

    // Submits the payment with the stored option after confirmation; the status check is cancelled
    // first so that it can't navigate away while the submission is in progress.
    override fun onClose() {
        paymentJob?.cancel()
        launch {
            try {
                ElipayApi.payment.makePayment(payment.id, paymentOption.currency, paymentOption.amount)
                // The loyalty status is fetched only after a successful payment and is kept for
                // onClaim.
                loyaltyStatus = ElipayApi.loyalty.getPaymentLoyaltyStatus(payment.id)
                val navController = Navigation.findNavController(this@PaymentActivity, R.id.main_view)
                navController.navigate(
                    R.id.paymentSuccessFragment, bundleOf(
                        "payment" to payment,
                        "paymentOption" to paymentOption,
                        "loyaltyStatus" to loyaltyStatus,
                        "isOnline" to online
                    )
                )
                // "paymentDone" is pushed only after the success screen is shown; a failure never
                // pushes it.
                ScreenStack.stack.push("paymentDone")
            } catch (e: Exception) {
                val error = (e as? HttpException)?.errorResponse()
                Crashlytics.log(error.toString())
                Crashlytics.logException(e)
                // A server error shows its own message with a retry option; a network error shows
                // the connection screen without retry; any other exception shows its message with
                // retry.
                if (e is HttpException) {
                    val error = e.errorResponse()?.message
                    Navigation.findNavController(this@PaymentActivity, R.id.main_view).navigate(
                        R.id.paymentFailedFragment, bundleOf(
                            "payment" to payment,
                            "paymentOption" to paymentOption,
                            "balances" to balances,
                            "message" to error,
                            "retry" to true,
                            "isOnline" to online
                        )
                    )
                } else if (e is IOException) {
                    Navigation.findNavController(this@PaymentActivity, R.id.main_view).navigate(
                        R.id.paymentFailedFragment, bundleOf(
                            "payment" to payment,
                            "balances" to balances,
                            "title" to getString(R.string.connection_issue),
                            "message" to getString(R.string.check_connection),
                            "icon" to R.drawable.ic_connection_error
                        )
                    )
                } else {
                    Navigation.findNavController(this@PaymentActivity, R.id.main_view).navigate(
                        R.id.paymentFailedFragment, bundleOf(
                            "payment" to payment,
                            "paymentOption" to paymentOption,
                            "balances" to balances,
                            "message" to e.message,
                            "retry" to true,
                            "isOnline" to online
                        )
                    )
                }
            }
        }
    }

    // The notification prompt is offered at most once per calendar month, and only while
    // notifications are disabled; the activity closes either way.
    override fun onClaimLater() {
        val nowInMillis = Calendar.getInstance().timeInMillis
        // Example: with the last prompt at time T, the next one is allowed only after T plus one
        // calendar month.
        val nextAskDate = Calendar.getInstance().apply {
            timeInMillis = AppPrefs.lastPaymentNotificationTime
            add(Calendar.MONTH, 1)
        }.timeInMillis
        if (!notificationsEnabled() && nowInMillis > nextAskDate) {
            // The time is stored before the prompt starts, so the month is counted from this
            // prompt.
            AppPrefs.lastPaymentNotificationTime = nowInMillis
            NotificationActivity.start(
                this, arrayListOf(
                    NotificationModel(
                        getString(R.string.dont_miss_your_rewards),
                        getString(R.string.kyc_notification_permission_subtext)
                    )
                )
            )
        }
        finish()
    }

    override fun onClaim() {
        // Needs loyaltyStatus from a successful onClose, since the property is lateinit.
        ClaimRewardActivity.start(this, null, loyaltyStatus, false)
        finish()
    }

    // Pops destinations one by one until popBackStack returns false, which leaves the start
    // destination, then clears the flag so a new scan is accepted.
    override fun refresh() {
        while (true) {
            if (Navigation.findNavController(this, R.id.main_view)
                    .popBackStack()
            ) {
                continue
            } else break
        }
        processing = false
    }

    companion object PaymentLauncher {

        /**
         * A null paymentData adds no usable extra, so onCreate and onResume skip the automatic
         * lookup and wait for a code from onPasswordSet.
         */
        fun launch(context: Context, paymentData: String? = null) {
            val intent = Intent(context, PaymentActivity::class.java)
                .putExtra("paymentData", paymentData)
            context.startActivity(intent)
        }
    }
}
