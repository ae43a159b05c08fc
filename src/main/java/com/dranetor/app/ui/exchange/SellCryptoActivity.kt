/*
 * Hosts the sell flow: a navigation graph whose screens call back into this activity through
 * ExchangeView to show errors, summaries and success. It needs a Balance in the intent, which
 * start() supplies, and adds a close button over the navigation container during onCreate.
 * fromCurrency holds the amount later passed to the success screen and is also overwritten by
 * showInfo. Once success has been shown, successShown makes back leave through default handling
 * instead of popping the navigation stack.
 */
package com.dranetor.app.ui.exchange

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.api.error.ErrorResponse
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.components.ActiveInput
import com.dranetor.app.util.StatusBarMarginListener
import com.dranetor.app.util.dp
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.extendsUnderStatusBar
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.setLightStatusBar

class SellCryptoActivity : CoroutineAwareActivity(), ExchangeView {

    /**
     * Filled from the intent in onCreate, before the graph and its screens are set up.
     */
    override lateinit var balance: Balance

    private var successShown = false

    override fun showInfo(message: String) {
        // Stores the message as fromCurrency, so whatever was last passed here becomes the amount
        // shown on the success screen.
        fromCurrency = message
    }

    override fun clearInputs() {
        val navController = findNavController(R.id.nav_view)
        // Returns to the preview screen if it is on the back stack; otherwise opens it as a new
        // destination.
        if (!navController.popBackStack(R.id.previewSellFragment, false)) {
            navController.navigate(R.id.previewSellFragment)
        }
    }

    override fun showError(response: ErrorResponse?, title: String?) {
        // Errors go to the same screen as summaries; a null title falls back to the generic
        // sell-failed string.
        findNavController(R.id.nav_view).navigate(R.id.buyCryptoErrorFragment, bundleOf(
            "error" to response,
            "title" to (title ?: getString(R.string.sell_unsuccessful)),
        ))
    }

    override fun showSummary(title: String?, message: String?, icon: Int?) {
        // Unlike showError this passes a message and an icon instead of an error response, with
        // the same title fallback.
        findNavController(R.id.nav_view).navigate(R.id.buyCryptoErrorFragment, bundleOf(
            "title" to (title ?: getString(R.string.sell_unsuccessful)),
            "message" to message,
            "icon" to icon,
        ))
    }

    override fun showSuccess() {
        // Set before the coroutine is launched, so back handling changes at once, even if the
        // navigation below returns early.
        successShown = true
        launchSafe {
            val navController = findNavController(R.id.nav_view)

            // Don't open the success screen again if it is already on the back stack
            if (navController.popBackStack(R.id.exchangeSuccessFragment, false)) {
                return@launchSafe
            }

            // Passes fromCurrency as the amount, together with the currency whose id is 10 in
            // GlobalStorage.
            navController.navigate(R.id.exchangeSuccessFragment, bundleOf(
                "amount" to fromCurrency,
                "currency" to GlobalStorage.getCurrencies().first { it.id == 10 },
            ))
        }
    }

    override var toCurrency: String = "0"

    override var fromCurrency: String = "0"

    /**
     * The active input; it starts at ActiveInput.typeDefault.
     */
    override var selectedIndex = ActiveInput.typeDefault

    override fun onBackPressed() {

        // popBackStack runs only when successShown is false. If nothing could be popped, default
        // handling runs; if the pop lands on the error screen, default handling runs as well.
        if (successShown || !findNavController(R.id.nav_view).popBackStack()) {
            super.onBackPressed()
        } else if (findNavController(R.id.nav_view).currentDestination?.id == R.id.buyCryptoErrorFragment) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A Balance extra is required and its absence throws, which is why start() always puts
        // one.
        balance = intent.getParcelableExtra<Balance>("balance") ?: throw Exception("intent balance is required")

        setContentView(R.layout.nav_layout)

        extendUnderStatusBar()
        setLightStatusBar(true)

        val mainContainer: ViewGroup = findViewById<FrameLayout>(R.id.main_container)
        val closeButton = ImageView(this)
        // Builds layout params matching the container's type so the button sits at the top right.
        val layoutParams = if (mainContainer is ConstraintLayout) ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
        } else if (mainContainer is CoordinatorLayout) CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.WRAP_CONTENT,
            CoordinatorLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.RIGHT
        } else if (mainContainer is FrameLayout) FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.RIGHT
        } else null

        (layoutParams as ViewGroup.MarginLayoutParams).topMargin = if(extendsUnderStatusBar()) getStatusBarHeight() else 0

        closeButton.layoutParams = layoutParams

        // Raises the button's elevation so it is drawn above the navigation content.
        closeButton.translationZ = 1f
        closeButton.setPadding(24.dp, 3.dp, 24.dp, 24.dp)
        closeButton.setImageResource(R.drawable.ic_close_dialog)
        closeButton.imageTintList = ColorStateList.valueOf(getColorCompat(R.color.greenyBlue))
        closeButton.setOnClickListener { finish() }

        // Index 0 makes it the first child; the translationZ set above is what keeps it on top.
        mainContainer.addView(closeButton, 0)

        mainContainer.viewTreeObserver.addOnGlobalLayoutListener(StatusBarMarginListener(this, closeButton))

        val navController = findNavController(R.id.nav_view)
        // The graph is set last, after the content view and close button exist, because its
        // screens call back into this activity.
        navController.setGraph(R.navigation.sell_flow)
    }

    companion object {
        /**
         * A null context starts nothing.
         */
        fun start(context: Context?, balance: Balance) {
            if (context != null) {
                val intent = Intent(context, SellCryptoActivity::class.java)
                intent.putExtra("balance", balance)
                context.startActivity(intent)
            }
        }
    }
}
