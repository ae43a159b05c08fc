/*
 * Hosts the phone_verification_flow navigation graph and acts as the PhoneVerificationView its
 * fragments call back into, turning each callback into a navigation step. The flow runs from the
 * country picker to number entry, then to sendCode, and then to either the code screen or an
 * error. The close action and the close icon end it in MainActivity or, when cancel was not
 * allowed, elsewhere. Errors from sendCode go back to the number screen as a local
 * phone_verification_error broadcast. Each navigation also sets the status bar mode, and
 * onBackPressed restores the mode of the screen it returns to.
 */
package com.dranetor.app.ui.phone_verification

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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.error.ApiErrorType
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.api.globalData.Country
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.kycNew.BookCallActivity
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.util.StatusBarMarginListener
import com.dranetor.app.util.dp
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hideSoftKeyboard
import com.dranetor.app.util.extendsUnderStatusBar
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar
import retrofit2.HttpException

class PhoneVerificationActivity : CoroutineAwareActivity(), PhoneVerificationView, CountrySelectionListener {

    companion object {
        /**
         * showCancel is read once in onCreate; if the extra is missing there, it counts as true.
         */
        fun start(context: Context, showCancel: Boolean) {
            val intent = Intent(context, PhoneVerificationActivity::class.java)
            intent.putExtra("showCancel", showCancel)
            context.startActivity(intent)
        }
    }

    private fun goToMain() {
        hideSoftKeyboard()
        val intent = Intent(this, MainActivity::class.java)
        // finishAffinity finishes this activity and those below it with the same affinity, so Back
        // from MainActivity cannot return into verification.
        finishAffinity()
        startActivity(intent)
    }

    override fun showProgress() {
        goToMain()
    }

    override fun showNumberInput() {
        this.extendUnderStatusBar(false)
        this.window.statusBarColor = getColorCompat(R.color.whiteFour)
        Navigation.findNavController(this, R.id.nav_view).navigate(R.id.numberVerificationFragment)
    }

    /**
     * Reports showCancel rather than checking the number; close and the close icon both branch on
     * it.
     */
    override fun isPhoneValid() = showCancel

    var showCancel = true
    /**
     * The keys countryCode and country are the ones NumberVerificationFragment reads from its
     * arguments.
     */
    override fun onCountrySelected(code: String, country: Country) {
        this.extendUnderStatusBar(false)
        this.window.statusBarColor = getColorCompat(R.color.whiteFour)
        Navigation.findNavController(this, R.id.nav_view).navigate(R.id.numberVerificationFragment, bundleOf("countryCode" to code, "country" to country.name ))

    }

    override fun close() {
        // When cancel was not allowed, closing opens BookCallActivity instead of MainActivity.
        if (!isPhoneValid()) {
            BookCallActivity.start(this)
            finish()
        } else {
            goToMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showCancel = intent.getBooleanExtra("showCancel", true)

        setContentView(R.layout.nav_layout)

        extendUnderStatusBar(true)
        setLightStatusBar(true)

        // The close icon gets layout params that match the container type, pinning it to the
        // top-right corner.
        val container: ViewGroup = findViewById<FrameLayout>(R.id.main_container)
        val close = ImageView(this)
        with(container) {
            when (this) {
                is ConstraintLayout -> {
                    close.layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                                rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                            }
                }
                is CoordinatorLayout -> {
                    close.layoutParams = CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                        CoordinatorLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.TOP or Gravity.RIGHT
                    }
                }
                is FrameLayout -> {
                    close.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                gravity = Gravity.TOP or Gravity.RIGHT
                            }
                }
            }
        }
        (close.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            if (extendsUnderStatusBar())
                getStatusBarHeight()
            else
                0
        // Because it is added at index 0, the icon is drawn first, so the raised Z keeps it above
        // fragment content added later.
        close.translationZ = 1f
        // Wide padding enlarges the touch area around the icon while keeping it near the top.
        close.setPadding(24.dp, 3.dp, 24.dp, 24.dp)
        close.setImageResource(R.drawable.ic_close_dialog)
        close.imageTintList = ColorStateList.valueOf(getColorCompat(R.color.greenyBlue))
        close.setOnClickListener {
            // Unlike close(), a disallowed cancel here just finishes without opening
            // BookCallActivity.
            if (!isPhoneValid()) {
                finish()
            } else {
                goToMain()
            }
        }
        container.addView(close, 0)
        container.viewTreeObserver.addOnGlobalLayoutListener(StatusBarMarginListener(this, close))

        findViewById<FrameLayout>(R.id.main_container).isScrollContainer = true
        val navController = (supportFragmentManager.findFragmentById(R.id.nav_view) as NavHostFragment).navController
        // Setting the graph starts the flow at its start destination once the close icon is in
        // place.
        navController.setGraph(R.navigation.phone_verification_flow)
    }

    override fun showMessage(phoneNumber: String) {
        launchSafe {
            try {
                // Navigates to the code screen, passing the number under phone_number, only if
                // sendCode returns without throwing.
                ElipayApi.auth.sendCode(phoneNumber)
                Navigation.findNavController(this@PhoneVerificationActivity, R.id.nav_view).navigate(R.id.verificationCodeFragment, bundleOf("phone_number" to phoneNumber))

            } catch (exception: HttpException) {
                // An HTTP error without a parsable error body is rethrown out of this block.
                val errorModel = exception.errorResponse() ?: throw exception
                when (errorModel.type) {
                    ApiErrorType.THROTTLED -> {
                        // Throttling skips the broadcast and moves straight to the failure screen
                        // via showCodeInput.
                        showCodeInput()
                    }
                    ApiErrorType.VALIDATION_ERROR -> {
                        // Both error broadcasts reach NumberVerificationFragment only while it is
                        // resumed; otherwise no receiver gets the message.
                        LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(Intent("phone_verification_error")
                                .putExtra("message", getString(R.string.invalid_phone_number))
                            )
                    }
                    else -> {
                        LocalBroadcastManager.getInstance(this@PhoneVerificationActivity)
                            .sendBroadcast(Intent("phone_verification_error")
                                .putExtra("message", errorModel.message)
                            )
                    }
                }

            }
        }
    }

    override fun hideProgress() {
        hideSoftKeyboard()
        extendUnderStatusBar(true)
        // Called from the country container click; the status bar is extended for the picker.
        Navigation.findNavController(this, R.id.nav_view).navigate(R.id.countryPickerFragment2)
    }

    override fun showCodeInput() {
        extendUnderStatusBar(true)
        Navigation.findNavController(this, R.id.nav_view).navigate(R.id.verificationCodeFailFragment)
        hideSoftKeyboard()
    }

    override fun showError() {
        extendUnderStatusBar(true)
        hideSoftKeyboard()
        Navigation.findNavController(this, R.id.nav_view).navigate(R.id.verificationSuccessFragment)
    }

    override fun onBackPressed() {
        val navController = Navigation.findNavController(this, R.id.nav_view)
        // popBackStack returns false when nothing is left to pop, and default Back then finishes
        // the activity.
        if (!navController.popBackStack()) {
            super.onBackPressed()
        }
        else {
            // The number screen gets the white, non-extended status bar, matching showNumberInput
            // and onCountrySelected. Every other destination hides the bar.
            when(navController.currentDestination?.id) {
                R.id.numberVerificationFragment -> {
                    this.extendUnderStatusBar(false)
                    this.window.statusBarColor = getColorCompat(R.color.whiteFour)
                }
                else -> {
                    extendUnderStatusBar(true)
                }
            }

        }
    }

}
