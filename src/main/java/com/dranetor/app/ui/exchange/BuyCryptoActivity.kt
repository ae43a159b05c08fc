/*
 * Hosts a crypto purchase as a Navigation-component flow, either the instant or the full graph,
 * and moves the user between its screens. onCreate reads the launch extras, loads instant amounts
 * and stored card tokens from GlobalStorage, converts the chosen amount through ElipayApi, then
 * builds the nav layout, adds a close button and picks the graph. The show* methods are called
 * back by the flow's screens. Each one navigates to a destination and sets the status bar style
 * that destination expects. The fields are shared state that the screens read and write through
 * the implemented interfaces. navController works only after setContentView has installed the view
 * with id nav_view.
 */
package com.dranetor.app.ui.exchange

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.deposit.ThreeDSecureData
import com.dranetor.app.api.error.ApiErrorHandler
import com.dranetor.app.api.error.ApiErrorType
import com.dranetor.app.api.error.ErrorResponse
import com.dranetor.app.api.error.ValidationError
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.api.exchange.InstantAmountValue
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.components.ActiveInput
import com.dranetor.app.ui.deposit.card.CardFlowListener
import com.dranetor.app.util.BundleField
import com.dranetor.app.util.StatusBarMarginListener
import com.dranetor.app.util.contains
import com.dranetor.app.util.dp
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.extendsUnderStatusBar
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.setLightStatusBar
import java.util.UUID
import kotlinx.android.synthetic.main.nav_layout.main_container
import retrofit2.HttpException

class BuyCryptoActivity : CoroutineAwareActivity(),
    ValidationErrorSource,
    CardFlowListener,
    SellFlowView,
    OnCurrencySelectedListener {

    @BundleField override var enabled = false
    /**
     * amount of crypto
     */
    @BundleField override lateinit var fiatAmount: String
    @BundleField override var currency: Currency? = null
    @BundleField override lateinit var amount2: String
    /**
     * Holds the index sent as the "selectedAmount" extra into instantAmounts, or -1 when no int
     * extra was read.
     */
    @BundleField override var maxAmount = 0
    @BundleField override lateinit var instantAmounts: List<InstantAmountValue>
    override var isInstantBuy = false
    /**
     * Set by showSuccess so that back presses no longer navigate up inside the flow.
     */
    private var successShown = false
    override var cardTokenSource: CardTokenSource? = null
    @BundleField
    override var validationErrors = emptyList<ValidationError>()
    @BundleField override var offerId: String = ""
    /**
     * Starts as a random UUID string, not an empty one.
     */
    @BundleField override var cardNumber: String = UUID.randomUUID().toString()

    override var tintColor = ActiveInput.typeDefault

    /**
     * Looked up again on every access, so it fails if called before nav_layout is the content
     * view.
     */
    private val navController: NavController
        get() = Navigation.findNavController(this, R.id.nav_view)

    override fun handleThreeDSecure(data: ThreeDSecureData) {
        navController.navigate(R.id.card3DSecureWebviewFragment, bundleOf("3dSecureData" to data))
    }

    override fun onCurrencySelected(currency: Currency) {
        this.currency = currency
        showAmountInput()
    }

    /**
     * Stores the raw card details as the token source without calling the tokenize API, unlike
     * setListener.
     */
    override fun addListener(cardInformation: RawCardInformation) {
        cardTokenSource = cardInformation
        Toast.makeText(this, getString(R.string.exchange_offer_updated), Toast.LENGTH_LONG).show()
        showCardEntry()
    }

    override fun onBackPressed() {
        // With no nav host in the layout yet, back falls through to the default activity
        // behaviour.
        if (findViewById<View>(R.id.nav_view) == null) {
            super.onBackPressed()
            return
        }
        val navController = navController
        when {
            navController.currentDestination?.id == R.id.buyCryptoErrorFragment -> {
                super.onBackPressed() // handle like a normal system back button press
            }
            // The caller preset the currency in the full flow, so currency selection was skipped
            // and back leaves the activity instead of navigating up.
            navController.currentDestination?.id == R.id.amountInputFragment && !isInstantBuy && intent.getParcelableExtra<Currency>("currency") != null -> {
                super.onBackPressed()
            }
            // Once success is shown this branch is skipped. navigateUp returning false, with
            // nothing left to pop, also falls through to the default back press.
            !successShown && navController.navigateUp() -> {
                // restore the status bar styling of the destination navigated back to
                if (navController.currentDestination?.id == R.id.addCardFragment
                    || navController.currentDestination?.id == R.id.addCardHolderInfoFragment) {
                    // The add-card screens use a white, non-extended status bar, matching what
                    // showAddCard and showAddCardHolderInfo set.
                    extendUnderStatusBar(false)
                    window.statusBarColor = getColorCompat(R.color.whiteFour)
                } else {
                    extendUnderStatusBar()
                }
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // All setup, including the network conversion, runs inside launchSafe, and the layout is
        // built only after the amounts are known.
        launchSafe {
            if (intent.hasExtra("currency")) {
                currency = intent.getParcelableExtra<Currency>("currency")
            }

            instantAmounts = GlobalStorage.getInstantAmountValues()
            maxAmount = intent.getIntExtra("selectedAmount", -1)
            // Example: selectedAmount 2 gives the amount of instantAmounts[2] as a string, and -1
            // gives "0".
            amount2 = if (maxAmount == -1) "0" else instantAmounts[maxAmount].amount.toString()
            // Converts only when there is a nonzero amount and a known currency; otherwise
            // fiatAmount stays "0".
            fiatAmount =
                if (amount2 != "0" && currency != null) {
                    ElipayApi.exchange.convert(10, currency!!.id, amount2).received_amount
                } else "0"

            // Reads currency again from the intent, which gives null when the extra is absent.
            currency = intent.getParcelableExtra<Currency>("currency")
            isInstantBuy = intent.getBooleanExtra("instantBuy", false)

            // Preselects the first stored card token, if there is one.
            GlobalStorage.getCardTokens().firstOrNull()?.let {
                cardTokenSource = CardTokenInformation(it)
            }

            if (isInstantBuy) {
                tintColor = ActiveInput.typeDefault
            }

            // Must come before main_container and navController are used.
            setContentView(R.layout.nav_layout)

            main_container.isScrollContainer = true
            extendUnderStatusBar()
            setLightStatusBar(true)

            val container: ViewGroup = main_container
            val closeButton = ImageView(this@BuyCryptoActivity)
            // The close button's layout params depend on the container type, pinning it to the top
            // right in each case.
            when (container) {
                is ConstraintLayout -> closeButton.layoutParams = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                }
                is CoordinatorLayout -> closeButton.layoutParams = CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.TOP or Gravity.RIGHT }
                is FrameLayout -> closeButton.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.TOP or Gravity.RIGHT }
            }
            (closeButton.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                if (extendsUnderStatusBar()) getStatusBarHeight() else 0
            // The button is added at index 0, which is first in drawing order, so translationZ
            // lifts it above the later children.
            closeButton.apply {
                translationZ = 1f
                setPadding(24.dp, 3.dp, 24.dp, 24.dp)
                setImageResource(R.drawable.ic_close_dialog)
                imageTintList = ColorStateList.valueOf(getColorCompat(R.color.greenyBlue))
                setOnClickListener { finish() }
            }
            container.addView(closeButton, 0)

            // make status bar margin dynamic
            container.viewTreeObserver.addOnGlobalLayoutListener(
                StatusBarMarginListener(this@BuyCryptoActivity, closeButton)
            )

            // The graph is chosen here, so isInstantBuy must already be read from the intent.
            navController.setGraph(
                if (isInstantBuy) R.navigation.instant_buy_flow else R.navigation.full_buy_flow
            )

            // skip currency selection
            if (!isInstantBuy && currency != null) {
                // A preset currency jumps the full flow straight to amount input.
                showAmountInput()
            }
        }
    }

    /**
     * Relies on the parameter defaults declared by the overridden showError.
     */
    override fun showFailureScreen() { showError() }

    /**
     * The title falls back to the buy_unsuccessful string; message and icon are passed on even
     * when null.
     */
    override fun showError(title: String?, message: String?, icon: Int?) {
        extendUnderStatusBar()

        navController.navigate(
            R.id.buyCryptoErrorFragment,
            bundleOf("title" to (title ?: getString(R.string.buy_unsuccessful)), "message" to message, "icon" to icon)
        )
    }

    /**
     * Passes the whole error response under "error" so the error screen can render it.
     */
    override fun showError(response: ErrorResponse?, title: String?) {
        extendUnderStatusBar()

        navController.navigate(
            R.id.buyCryptoErrorFragment,
            bundleOf("error" to response, "title" to (title ?: getString(R.string.buy_unsuccessful)))
        )
    }

    override fun showCaptureProcessing() {
        navController.navigate(R.id.captureProcessingBuyFragment)
    }

    override fun setListener(cardInformation: RawCardInformation) {
        // Tokenizes the card with a new UUID on every call. It then clears the cached "cardTokens"
        // so getCardTokens reloads, and takes the first token as the payment source.
        launchSafe {
            try {
                ElipayApi.deposit.tokenizeCard(
                    GlobalStorage.keyPart,
                    UUID.randomUUID().toString(),
                    cardInformation.cardNumber,
                    cardInformation.expDate,
                    cardInformation.cvv,
                    cardInformation.email,
                    cardInformation.firstName,
                    cardInformation.lastName,
                    cardInformation.address,
                    cardInformation.zipcode,
                    cardInformation.city,
                    cardInformation.country
                )
                GlobalStorage.clear("cardTokens")
                // first() throws NoSuchElementException when the reloaded token list is empty.
                GlobalStorage.getCardTokens().first().apply {
                    cardTokenSource = CardTokenInformation(this)
                }

                enabled = true

                Toast.makeText(this@BuyCryptoActivity, getString(R.string.exchange_offer_updated), Toast.LENGTH_LONG).show()
                showCardEntry()
            } catch (e: HttpException) {
                // HTTP errors that are not validation errors, or that have no parsed body, are
                // rethrown out of this block.
                val err = e.errorResponse()
                if (err != null && err.type == ApiErrorType.VALIDATION_ERROR) {
                    validationErrors = ApiErrorHandler.getValidationError(err)
                    // Errors on card number, expiry, security code or holder name send the user
                    // back to card entry; any other validation error goes to the cardholder info
                    // screen.
                    if (validationErrors.contains { it.fields.contains { field ->
                            field in listOf(
                                "CardNumber",
                                "CardExpDate",
                                "CardSecurityCode",
                                "CardHolderFirstName",
                                "CardHolderLastName"
                            )
                    } }) {
                      showAddCard(cardInformation)
                    } else {
                      showAddCardHolderInfo(cardInformation)
                    }
                } else {
                    throw e
                }
            }
        }
    }

    fun showAmountInput() {
        extendUnderStatusBar()

        // Returns to an existing amount input entry when there is one and navigates only
        // otherwise, so no duplicate entry is stacked.
        if (!navController.popBackStack(R.id.amountInputFragment, false)) {
            navController.navigate(R.id.amountInputFragment)
        }
    }

    override fun showCardEntry() {
        extendUnderStatusBar()

        if (!navController.popBackStack(R.id.exchangePaymentMethodFragment, false)) {
            navController.navigate(R.id.exchangePaymentMethodFragment)
        }
    }

    override fun showAddCard(cardInformation: RawCardInformation?) {
        extendUnderStatusBar(false)
        window.statusBarColor = getColorCompat(R.color.whiteFour)

        // Removes any existing add-card entry inclusively, so exactly one instance remains and it
        // carries the new cardInfo.
        navController.popBackStack(R.id.addCardFragment, true)
        navController.navigate(R.id.addCardFragment, bundleOf("cardInfo" to cardInformation))
    }

    override fun showAddCardHolderInfo(cardInformation: RawCardInformation) {
        extendUnderStatusBar(false)
        window.statusBarColor = getColorCompat(R.color.whiteFour)

        // Unlike showAddCard, this pushes a new entry without popping an earlier one.
        navController.navigate(R.id.addCardHolderInfoFragment, bundleOf("cardInfo" to cardInformation))
    }

    override fun showSuccess() {
        // Set before the coroutine starts, so back is blocked even while the transaction reload is
        // running.
        successShown = true

        extendUnderStatusBar()

        launchSafe {
            val result = ElipayApi.transaction.getTransactions(10, 0)

            // Sends the reloaded transactions in a local broadcast, copied into an ArrayList to
            // fit the intent extra.
            val intent = Intent("TRANSACTIONS_UPDATED").apply {
                putExtra("transactions", ArrayList(result.results))
            }
            LocalBroadcastManager.getInstance(this@BuyCryptoActivity).sendBroadcast(intent)

            // The caller receives the currency and the converted fiatAmount along with the
            // companion's resultCode.
            setResult(resultCode, Intent().apply {
                putExtra("currency", currency)
                putExtra("amount", fiatAmount)
            })

            // Reuses an existing success entry instead of stacking a second one.
            if (!navController.popBackStack(R.id.exchangeSuccessFragment, false)) {
                navController.navigate(
                    R.id.exchangeSuccessFragment,
                    bundleOf("amount" to fiatAmount, "currency" to currency)
                )
            }
        }
    }

    companion object {
        /**
         * Generated once per process at class initialisation. Both launch methods use it, so
         * callers compare their results against this value.
         */
        val requestCode = View.generateViewId()
        var resultCode = 1
            private set

        /**
         * The extras are read in onCreate. A null selectedAmount means no int is read there, so
         * the flow starts with amount "0".
         */
        fun launch(activity: Activity, instantBuy: Boolean = false, selectedAmount: Int? = null, currency: Currency? = null) {
            Intent(activity, BuyCryptoActivity::class.java)
                .apply {
                    putExtra("instantBuy", instantBuy)
                    putExtra("selectedAmount", selectedAmount)
                    putExtra("currency", currency)
                }
                .let { activity.startActivityForResult(it, requestCode) }
        }

        /**
         * Starts from the fragment so the result is delivered to that fragment rather than to its
         * activity.
         */
        fun launch(fragment: Fragment, instantBuy: Boolean = false, selectedAmount: Int? = null, currency: Currency? = null) {
            Intent(fragment.context, BuyCryptoActivity::class.java)
                .apply {
                    putExtra("instantBuy", instantBuy)
                    putExtra("selectedAmount", selectedAmount)
                    putExtra("currency", currency)
                }
                .let { fragment.startActivityForResult(it, requestCode) }
        }
    }
}
