/*
 * Hosts the card deposit flow as a navigation graph and holds the state its screens share through
 * CardDepositView, CardFlowListener and ValidationErrorSource. onCreate loads the deposit fees and
 * any stored card token, then sets the graph, so screens can read depositFee and cardInformation
 * from their first frame. Screens call back into this class to move on. A new card is tokenized in
 * setListener and leads to confirmation, while validation errors send the user back to the card or
 * holder info screen. Result screens set resultShown so that Back leaves the activity instead of
 * stepping up, and each screen switch also sets whether the layout extends under the status bar.
 */
package com.dranetor.app.ui.deposit.card

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.deposit.DepositFeeResponse
import com.dranetor.app.api.deposit.ThreeDSecureData
import com.dranetor.app.api.error.ApiErrorHandler
import com.dranetor.app.api.error.ApiErrorType
import com.dranetor.app.api.error.ErrorResponse
import com.dranetor.app.api.error.ValidationError
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.exchange.CardTokenInformation
import com.dranetor.app.ui.exchange.CardTokenSource
import com.dranetor.app.ui.exchange.RawCardInformation
import com.dranetor.app.ui.exchange.ValidationErrorSource
import com.dranetor.app.util.BundleField
import com.dranetor.app.util.StatusBarMarginListener
import com.dranetor.app.util.contains
import com.dranetor.app.util.dp
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.extendsUnderStatusBar
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.hideSoftKeyboard
import com.dranetor.app.util.setLightStatusBar
import com.dranetor.app.util.getStatusBarHeight
import retrofit2.HttpException
import java.util.UUID

class CreditCardDepositActivity :
    CoroutineAwareActivity(),
    CardDepositView,
    CardFlowListener,
    ValidationErrorSource {
    // Saved with the state, so screens restored on recreation read the fees before the fetch ends.
    @BundleField
    override lateinit var depositFee: HashMap<String, DepositFeeResponse>
    /**
     * Set true when a success or failure screen is reached and false on the processing screen;
     * while true, Back leaves the activity instead of moving up the graph.
     */
    private var resultShown: Boolean = false
    @BundleField
    override var amount: Double = 0.0
    @BundleField
    override var amountText: String = "0"
    @BundleField
    override var requestId: String = UUID.randomUUID().toString()
    @BundleField
    override var cardInformation: CardTokenSource? = null
    @BundleField
    override var isCardTokenized: Boolean = false
    @BundleField
    override var validationErrors: List<ValidationError> = emptyList()

    /**
     * popBackStack(navTarget, false) returns to an entry already in the back stack and keeps it,
     * dropping the entries above it; only when no such entry exists is a new one pushed with
     * bundle. When an existing entry is reused, bundle is not applied to it. The keyboard is
     * hidden first so it does not stay open over the next screen.
     */
    private fun navigateTo(navTarget: Int, bundle: Bundle? = null) {
        hideSoftKeyboard()

        Navigation.findNavController(this, R.id.nav_view).apply {
            if (!popBackStack(navTarget, false)) {
                navigate(navTarget, bundle)
            }
        }
    }

    /**
     * Any error reported through the view ends on the failure status screen.
     */
    override fun showError(response: ErrorResponse?) = depositFailed(response)

    fun show3DSecure(data: ThreeDSecureData) {
        // The 3-D Secure page is laid out below the status bar, not under it.
        extendUnderStatusBar(false)
        val args = bundleOf("3dSecureData" to data)

        navigateTo(R.id.card3DSecureWebviewFragment, args)
    }

    /**
     * response may be null, as it is from showFailureScreen; it reaches the status screen under
     * "error", alongside "isSuccessful" set to false.
     */
    override fun depositFailed(response: ErrorResponse?) {
        resultShown = true
        extendUnderStatusBar()
        val args = bundleOf(
            "isSuccessful" to false,
            "error" to response
        )

        navigateTo(R.id.cardDepositStatusFragment, args)
    }

    override fun showDepositSuccess() {
        showSuccessScreen()
    }

    override fun showCaptureProcessing() {
        showProcessing()
    }

    override fun showFailureScreen() {
        // The issuer declined this reservation, so a retry goes out under a new reference.
        requestId = UUID.randomUUID().toString()
        depositFailed()
    }

    /**
     * Unlike navigateTo, any existing card screen is popped inclusively and a new one is pushed,
     * so the screen always opens with the given cardInfo, or null when none is given. The pop also
     * drops screens above it, such as confirmation.
     */
    override fun showCardTokenizationScreen(cardInformation: RawCardInformation?) {
        extendUnderStatusBar(false)
        window.statusBarColor = getColorCompat(R.color.whiteFour)

        Navigation.findNavController(this, R.id.nav_view).apply {
            popBackStack(R.id.addCardFragment, true)
            val args = bundleOf("cardInfo" to cardInformation)
            navigate(R.id.addCardFragment, args)
        }
    }

    fun showSuccessScreen() {
        resultShown = true
        extendUnderStatusBar()
        navigateTo(R.id.cardDepositSuccessFragment)
    }

    override fun showConfirmation() {
        extendUnderStatusBar()
        navigateTo(R.id.cardDepositConfirmationFragment)
    }

    /**
     * The raw card becomes the card source without tokenizing, so isCardTokenized keeps its
     * current value; confirmation follows.
     */
    override fun addListener(cardInformation: RawCardInformation) {
        this.cardInformation = cardInformation
        showConfirmation()
    }

    /**
     * Clearing resultShown lets Back step up from the processing screen again.
     */
    fun showProcessing() {
        resultShown = false
        extendUnderStatusBar(true)
        navigateTo(R.id.captureProcessingFragment)
    }

    /**
     * Uses the same pop-and-push as showCardTokenizationScreen, so the holder info screen is
     * rebuilt with the latest card data.
     */
    override fun showAddCardHolderInfo(cardInformation: RawCardInformation) {
        extendUnderStatusBar(false)
        window.statusBarColor = getColorCompat(R.color.whiteFour)

        Navigation.findNavController(this, R.id.nav_view).apply {
            popBackStack(R.id.addCardHolderInfoFragment, true)
            val args = bundleOf("cardInfo" to cardInformation)
            navigate(R.id.addCardHolderInfoFragment, args)
        }
    }

    /**
     * Leaving the add card screen or the add card holder info screen does not
     * represent intention to exit the card deposit flow.
     */
    override fun onBackPressed() {
        // The || short-circuits: once a result is shown, navigateUp is not tried; otherwise super
        // runs only when navigateUp has nothing to go up to, as at the start destination.
        if (resultShown || !Navigation.findNavController(this, R.id.nav_view).navigateUp()) {
            super.onBackPressed()
        } else {
            // !resultShown
            val isAddCardFragment =
                Navigation.findNavController(this, R.id.nav_view).currentDestination?.id ==
                    R.id.addCardFragment || Navigation.findNavController(this, R.id.nav_view).currentDestination?.id ==
                    R.id.addCardHolderInfoFragment
            // After moving up, the status bar is set for the screen now shown: on the two card
            // entry screens the layout sits below it with the whiteFour colour, and elsewhere it
            // extends under it.
            if (isAddCardFragment) {
                extendUnderStatusBar(false)
                window.statusBarColor = getColorCompat(R.color.whiteFour)
            } else {
                extendUnderStatusBar()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.nav_layout)
        extendUnderStatusBar()
        setLightStatusBar(true)

        val container = findViewById<FrameLayout>(R.id.main_container)
        // The close button becomes the first child of the navigation host's container.
        container.addCloseButton()
        container.setScrollContainer(true)

        // setGraph comes last, so on a first start no destination exists before depositFee and
        // cardInformation are assigned.
        launchSafe {
            // Fees are fetched on every start, recreation included, and replace the saved copy.
            // first throws if no currency has the symbol EURT.
            val eurTCurrency = GlobalStorage.getCurrencies().first { it.symbol == "EURT" }
            // !! throws when the fee call returns null.
            depositFee = ElipayApi.deposit.depositFeeForCurrency(eurTCurrency.id)!!

            // Only the first stored token is used; when there is none, cardInformation keeps its
            // current value, which is null on a first start.
            GlobalStorage.getCardTokens().firstOrNull()?.let { c ->
                cardInformation = CardTokenInformation(c)
            }

            Navigation.findNavController(this@CreditCardDepositActivity, R.id.nav_view).setGraph(R.navigation.cc_deposit_nav)
        }
    }

    /**
     * Each call sends its own random referenceID, separate from requestId. On success it reloads
     * the token list and takes the first entry as the card to deposit with.
     */
    override fun setListener(cardInformation: RawCardInformation) {
        launchSafe {
            try {
                ElipayApi.deposit.tokenizeCard(
                    pcHeader = GlobalStorage.keyPart,
                    referenceID = UUID.randomUUID().toString(),
                    cardNumber = cardInformation.cardNumber,
                    cardSecurityCode = cardInformation.cvv,
                    cardExpDate = cardInformation.expDate,
                    cardHolderEmail = cardInformation.email,
                    cardHolderFirstName = cardInformation.firstName,
                    cardHolderLastName = cardInformation.lastName,
                    cardHolderAddress = cardInformation.address,
                    cardHolderZipCode = cardInformation.zipcode,
                    cardHolderCity = cardInformation.city,
                    cardHolderCountry = cardInformation.country
                )

                // The "cardTokens" entry is cleared before the read below; first() throws if the
                // list comes back empty.
                GlobalStorage.clear("cardTokens")
                val cardToken = GlobalStorage.getCardTokens().first()

                this@CreditCardDepositActivity.cardInformation = CardTokenInformation(cardToken)
                isCardTokenized = true

                showConfirmation()
            } catch (e: HttpException) {
                // errorResponse() may return null, which is treated like any non-validation error
                // and rethrown.
                val errorRes = e.errorResponse()

                if (errorRes?.type == ApiErrorType.VALIDATION_ERROR) {
                    validationErrors = ApiErrorHandler.getValidationError(errorRes)
                    // Errors on card fields go back to the card screen, the rest to the holder info screen
                    if (validationErrors.contains { error ->
                            error.fields.contains { field ->
                                listOf(
                                    "CardNumber",
                                    "CardExpDate",
                                    "CardSecurityCode",
                                    "CardHolderFirstName",
                                    "CardHolderLastName"
                                ).contains(field)
                            }
                        }
                    ) {
                        // Example: errors on CardExpDate and CardHolderCity together go to the
                        // card screen, since one matching field is enough; an error on
                        // CardHolderCity alone goes to the holder info screen. Field names must
                        // match the list exactly.
                        showCardTokenizationScreen(cardInformation)
                    } else {
                        showAddCardHolderInfo(cardInformation)
                    }
                } else {
                    // Non-validation HTTP errors are rethrown out of this launchSafe block; other
                    // exception types are not caught here.
                    throw e
                }
            }
        }
    }

    /**
     * ConstraintLayout, CoordinatorLayout and FrameLayout each get their own layout params, all
     * placing the button at the top right.
     */
    private fun ViewGroup.addCloseButton() {
        val exit = ImageView(this@CreditCardDepositActivity)

        when (this) {
            is ConstraintLayout -> {
                val lp = ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    topToTop = PARENT_ID
                    rightToRight = PARENT_ID
                }
                exit.layoutParams = lp
            }
            is CoordinatorLayout -> {
                val lp = CoordinatorLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    gravity = Gravity.TOP.or(Gravity.RIGHT)
                }
                exit.layoutParams = lp
            }
            is FrameLayout -> {
                val lp = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    gravity = Gravity.TOP.or(Gravity.RIGHT)
                }
                exit.layoutParams = lp
            }
        }

        val lp = exit.layoutParams as ViewGroup.MarginLayoutParams
        // The top margin clears the status bar only if the window draws under it at this point;
        // the same button is then handed to StatusBarMarginListener on every global layout of this
        // container.
        lp.topMargin = if (extendsUnderStatusBar()) this@CreditCardDepositActivity.getStatusBarHeight() else 0

        // Index 0 puts the button first in drawing order, so the raised Z is what keeps it above
        // the siblings added after it.
        exit.translationZ = 1f
        exit.setPadding(24.dp, 3.dp, 24.dp, 24.dp)

        exit.setImageResource(R.drawable.ic_close_dialog)
        exit.imageTintList = ColorStateList.valueOf(getColorCompat(R.color.greenyBlue))

        // A click finishes the activity directly, ending the deposit flow from any screen.
        exit.setOnClickListener(CloseButtonListener(this@CreditCardDepositActivity, this, this@CreditCardDepositActivity))
        addView(exit, 0)
        viewTreeObserver.addOnGlobalLayoutListener(StatusBarMarginListener(this@CreditCardDepositActivity, exit))

        // Post runnable to take effect in the message queue after other messages have been processed
        post { requestLayout() }
    }

    /**
     * Finishes the given activity on click.
     */
    private class CloseButtonListener(host: Activity, container: ViewGroup, private val activity: Activity) : View.OnClickListener {
        override fun onClick(v: View) {
            activity.finish()
        }
    }

    companion object {
        /**
         * Starts the flow for a result; the caller receives it in onActivityResult under request
         * code 15.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, CreditCardDepositActivity::class.java)
            activity.startActivityForResult(intent, 15)
        }
    }
}
