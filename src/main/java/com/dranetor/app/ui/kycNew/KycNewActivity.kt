/*
 * Hosts the new KYC flow in one navigation graph whose step fragments call back through
 * KycActions. The activity holds the data gathered across steps: profile, document, country and ID
 * number. uploadData sends the document, then the profile, then the photo, and then marks the flow
 * complete, which opens step 9. navigateToStep records the step and sets the status bar style
 * before each move, and onCreate reuses the recorded step after recreation. A close button is
 * added in code on top of the layout and finishes the activity.
 */
package com.dranetor.app.ui.kycNew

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
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import com.dranetor.app.R
import com.dranetor.app.api.Analytics
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.api.globalData.Country
import com.dranetor.app.api.profile.ProfileDocument
import com.dranetor.app.api.profile.ProfileRequest
import com.dranetor.app.api.profile.UserProfile
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.main.rewards.BlurDialog
import com.dranetor.app.ui.phone_verification.CountrySelectionListener
import com.dranetor.app.util.BundleField
import com.dranetor.app.util.QrBitmapHelper
import com.dranetor.app.util.StatusBarMarginListener
import com.dranetor.app.util.dp
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hideSoftKeyboard
import com.dranetor.app.util.extendsUnderStatusBar
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.setLightStatusBar
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException
import timber.log.Timber

class KycNewActivity : CoroutineAwareActivity(), KycActions, CountrySelectionListener {
    override fun setAddress(address: String?) {
        // The value is not kept
    }

    /**
     * Writes the ISO code only when a profile exists. It then navigates straight to step 1 instead
     * of calling navigateToStep, so currentStep and the status bar style stay as they were.
     */
    override fun onCountrySelected(code: String, country: Country) {

        userProfile.profile?.birth_place?.country = country.a2_iso_code
        findNavController(R.id.nav_view).navigate(R.id.step1Fragment2)
    }

    /**
     * For an HttpException the parsed error body is logged as well; for any other exception the
     * safe cast yields null and the second log line reads "null". The dialog is dismissed before
     * the error screen opens, so it does not cover that screen.
     */
    override val errorHandler: ((Exception) -> Unit)? = {
        Timber.e(it)
        Timber.e((it as? HttpException)?.errorResponse().toString())
        loadingDialog?.dismiss()
        showErrorScreen()
    }

    override fun setIdNumber(it: String) {
        idNumber = it
    }

    /**
     * Returns an empty string until a step calls setIdNumber.
     */
    override fun getIdNumber() = idNumber

    /**
     * Set by uploadData; other classes can read it but cannot replace it.
     */
    var loadingDialog: BlurDialog? = null
        private set

    /**
     * onCreate reads this after recreation to pick the status bar style, so it must hold the last
     * step passed to navigateToStep.
     */
    @BundleField
    private var currentStep: Int = 0

    /**
     * Set only by markFlowComplete; once true, onBackPressed leaves the activity instead of
     * popping the back stack.
     */
    private var flowComplete = false

    private var idNumber = ""

    companion object Starter {
        /**
         * A null context does nothing.
         */
        fun start(context: Context?) {
            if (context != null) {
                context.startActivity(Intent(context, KycNewActivity::class.java))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nav_layout)
        extendUnderStatusBar()
        setLightStatusBar(true)
        val parent = findViewById<ViewGroup>(R.id.main_container)
        val closeButton = ImageView(this)
        // Only these three container types get layout params. The MarginLayoutParams cast below
        // needs them to be set, so the main_container must be one of these types.
        when (parent) {
            is ConstraintLayout -> {
                closeButton.layoutParams =
                    ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                        rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                    }
            }
            is FrameLayout -> {
                closeButton.layoutParams =
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.TOP or Gravity.RIGHT
                    }
            }
            is CoordinatorLayout -> {
                closeButton.layoutParams =
                    CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.TOP or Gravity.RIGHT
                    }
            }
        }
        (closeButton.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            if (this.extendsUnderStatusBar()) {
                getStatusBarHeight()
            } else 0
        // The button is added at index 0, which puts it first in drawing order; the Z lift keeps
        // it above the siblings added after it.
        closeButton.translationZ = 1f
        closeButton.setPadding(24.dp, 3.dp, 24.dp, 24.dp)
        closeButton.setImageResource(R.drawable.ic_close_dialog)
        closeButton.imageTintList = ColorStateList.valueOf(getColorCompat(R.color.greenyBlue))
        closeButton.setOnClickListener(CloseClickListener(this, parent, this))
        parent.addView(closeButton, 0)
        // Registered on the container's tree observer, so it runs on each global layout pass, not
        // only once.
        parent.viewTreeObserver.addOnGlobalLayoutListener(StatusBarMarginListener(this, closeButton))
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_view) as NavHostFragment
        val navController = navHostFragment.navController
        // The graph is set on every onCreate; the branch below decides whether to move to step 0
        // or keep the restored state.
        navController.setGraph(R.navigation.kyc_new_nav)
        // A fresh start logs the analytics event once and opens step 0. After recreation the
        // restored back stack is kept, only the status bar is set for currentStep, and it does not
        // log again.
        if (savedInstanceState == null) {
            Analytics.logEvent("kyc_started")
            navigateToStep(0)
        } else if (currentStep in 7..8) {
            extendUnderStatusBar(false)
            this.window.statusBarColor = getColorCompat(R.color.whiteFour)
        }
    }

    /**
     * userProfile, profileDocument and country are filled in by the step fragments through
     * KycActions and read by uploadData.
     */
    @BundleField
    override var userProfile: UserProfile = UserProfile()

    @BundleField
    override var profileDocument: ProfileDocument = ProfileDocument()

    /**
     * The index is the step number used by navigateToStep: 7 is address, 8 is ID number, 9 is tier 1
     * complete. An index outside 0..10 throws.
     */
    private val stepFragmentIds = arrayOf(
        R.id.step0Fragment2,
        R.id.step1Fragment2,
        R.id.step2Fragment2,
        R.id.step3Fragment2,
        R.id.step4Fragment2,
        R.id.step5Fragment2,
        R.id.step6Fragment2,
        R.id.kycAddressFragment,
        R.id.kycIDNumberFragment,
        R.id.tier1CompleteFragment,
        R.id.kycAccountRank
    )

    @BundleField
    override var country = Country()

    /**
     * finishAffinity closes this activity and those below it in the task before MainActivity
     * starts, so Back cannot return into the KYC flow.
     */
    override fun navigateToMain() {
        this.hideSoftKeyboard()
        val intent = Intent(this, MainActivity::class.java)
        this.finishAffinity()
        startActivity(intent)
    }

    override fun uploadData() {
        // autoDismiss is false, so the dialog stays up until it is dismissed in code: on success
        // below, or by errorHandler.
        loadingDialog =
            BlurDialog(this, null,
                bundleOf(
                    "autoDismiss" to false,
                    "button_text" to getString(R.string.uploading_your_data),
                    "button_drawable" to R.drawable.ic_loading,
                    "rotate" to true
                ))
        loadingDialog?.show()
        // The three requests run in sequence. If one throws, the later ones and markFlowComplete
        // are skipped, so step 9 is reached only after all three succeed.
        launchSafe {
            val document = profileDocument
            // A back image is sent only for document type 0; any other type sends a null back
            // part. For type 0, a missing back image makes the !! throw before any request is
            // made.
            val backPart =
                if (document.type == 0)
                    MultipartBody.Part.createFormData("back_image", "back.jpeg", QrBitmapHelper.getTempFile(this@KycNewActivity, document.document_back_image!!)
                        .asRequestBody("image/jpeg".toMediaTypeOrNull()))
                else null
            val frontPart =
                MultipartBody.Part.createFormData("front_image", "front.jpeg", QrBitmapHelper.getTempFile(this@KycNewActivity, document.document_front_image!!)
                    .asRequestBody("image/jpeg".toMediaTypeOrNull()))
            // Throws if the profile or its photo is null, because the safe call yields null and
            // the !! then fails.
            val photoPart = MultipartBody.Part.createFormData(
                "photo", "photo.jpeg",
                QrBitmapHelper
                    .getTempFile(this@KycNewActivity, userProfile.profile?.photo!!)
                    .asRequestBody("image/jpeg".toMediaTypeOrNull())
            )
            ElipayApi.profile.uploadDocument(document.type,
                frontPart,
                backPart,
                country.a2_iso_code
            )
            // The ID number comes from getIdNumber, so it is whatever the ID number step last
            // stored, or an empty string.
            ElipayApi.profile.uploadProfile(
                ProfileRequest(
                    country.a2_iso_code,
                    userProfile.profile?.permanent_address,
                    userProfile.profile?.temporary_address,
                    getIdNumber()
            ))
            ElipayApi.profile.uploadPhoto(photoPart)
            loadingDialog?.dismiss()
            markFlowComplete()
        }
    }

    /**
     * The flag is set before navigating, so Back on the completion screen exits the activity
     * rather than returning to the upload step.
     */
    override fun markFlowComplete() {
        flowComplete = true
        navigateToStep(9)
    }

    override fun showErrorScreen() {
        val navController = findNavController(R.id.nav_view)
        // Repeated failures would otherwise push one error screen on top of another.
        if (navController.currentDestination?.id != R.id.errorFragment) {
            navController.navigate(
                R.id.errorFragment, bundleOf(
                    "title" to getString(R.string.whoops_minor_issue),
                    "message" to getString(R.string.kyc_error_message),
                    "icon" to R.drawable.ic_connection_error
                )
            )
        }
    }

    /**
     * For example, navigateToStep(8) records 8, stops drawing under the status bar, colours the
     * bar whiteFour and opens kycIDNumberFragment. Steps 0 to 6, 9 and 10 draw under the bar
     * again.
     */
    override fun navigateToStep(i: Int) {
        currentStep = i
        if (i in 7..8) {
            extendUnderStatusBar(false)
            this.window.statusBarColor = getColorCompat(R.color.whiteFour)
        } else extendUnderStatusBar()

        findNavController(R.id.nav_view).navigate(stepFragmentIds[i])
    }

    /**
     * Only pops the back stack; it changes neither currentStep nor the status bar style.
     */
    override fun goToPreviousStep() {
        findNavController(R.id.nav_view).popBackStack()
    }

    /**
     * Opens the picker with hasCode set to false; the choice comes back through onCountrySelected.
     */
    override fun openCountryPicker() {
        findNavController(R.id.nav_view).navigate(R.id.countryPickerFragment, bundleOf("hasCode" to false))
    }

    override fun onBackPressed() {
        val navController = findNavController(R.id.nav_view)
        // popBackStack runs only while the flow is incomplete. If the graph has nothing left to
        // pop, it returns false and the default Back behaviour runs.
        if (flowComplete || !navController.popBackStack()) {
            super.onBackPressed()
        }
    }

    class CloseClickListener(
        activity: Activity,
        parent: ViewGroup,
        private val host: Activity
    ) : View.OnClickListener {
        /**
         * Always finishes the activity passed as host; no state is saved or uploaded first.
         */
        override fun onClick(p0: View?) {
            host.finish()
        }
    }
}
