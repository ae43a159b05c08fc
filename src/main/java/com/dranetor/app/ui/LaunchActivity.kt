/*
 * Splash screen that plays an HTML intro animation in a WebView while it works out where to send
 * the user. The options are a Branch link, a URI carrying a "data" query parameter, a notification
 * "code" extra, or the normal start. initBranch stores the chosen route in pendingAction, and
 * PageLoadClient sets ready two seconds after the page loads; whichever of the two happens later
 * runs the action. launchApp then uses the stored token and session to choose between the main
 * screen and the login or onboarding screen.
 */
package com.dranetor.app.ui

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.deposit.DepositActivity
import com.dranetor.app.ui.kyc.KycStatusActivity
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.onboarding.OnboardingActivity
import com.dranetor.app.ui.payment.PaymentActivity
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.DeepLinkManager
import com.dranetor.app.util.KycTier
import com.dranetor.app.util.PrefsStore
import com.dranetor.app.util.statusID
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.branch.referral.Branch
import io.branch.referral.BranchError
import kotlinx.android.synthetic.main.activity_launch.*
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

class LaunchActivity : CoroutineAwareActivity() {
    /**
     * Set to true only by PageLoadClient's delayed callback; from then on, any assignment to
     * pendingAction runs at once.
     */
    var ready = false
    /**
     * Keeps repeated onPageFinished calls from scheduling the reveal and the ready timers more
     * than once.
     */
    private var readyScheduled = false
    /**
     * The default is a no-op, so if the animation ends before Branch answers, calling it does
     * nothing and the later assignment runs the real route.
     */
    var pendingAction: () -> Unit = {}
        set(value) {
            field = value

            // Runs at once when the intro animation is done, otherwise waits for it
            if (ready) value()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
    }

    private fun handleBranchDeepLink(action: String, branchData: JsonObject) {
        launchSafe {
            // The "title" field of the link data picks the branch; unknown titles go to
            // DeepLinkManager, then to the normal start if it declines.
            when(action) {
                "registration_confirm" -> {
                    // Both fields are read with asString, so the link data must carry "token" and
                    // "email"; finishAffinity clears the task before Login starts with the email
                    // extra.
                    val token = branchData["token"].asString
                    val email = branchData["email"].asString
                    Timber.d(email)
                    ElipayApi.auth.confirmMail(token)
                    finishAffinity()
                    val intent = Intent(this@LaunchActivity, LoginActivity::class.java)
                    intent.putExtra("email", email)
                    startActivity(intent)
                }
                "referral" -> {
                    AppPrefs.referralCode = branchData["referral_code"].asString
                    launchApp()
                }
                "deposit_or_currencies" -> {
                    // Only the three TIER2 statuses open deposits; any other status is sent to the
                    // KYC screen for TIER1DEPOSIT.
                    val user = GlobalStorage.getKycStatus()

                    when(user.statusID()) {
                        KycTier.TIER2, KycTier.TIER2VERIFICATION, KycTier.TIER2LIMIT -> DepositActivity.start(this@LaunchActivity)
                        else -> KycStatusActivity.start(this@LaunchActivity, KycTier.TIER1DEPOSIT)
                    }
                    finish()
                }
                else -> {
                    if (DeepLinkManager.handleJson(this@LaunchActivity, action, branchData)) {
                        finish()
                    } else {
                        launchApp()
                    }
                }
            }
        }
    }

    public override fun onNewIntent(intent: Intent) {
        // Replacing the intent lets initBranch in onStart read the new link data and extras rather
        // than those of the first launch.
        setIntent(intent)
        super.onNewIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so the session is started again with whatever intent is current.
        initBranch()

        val html = assets.open("animation.html").reader().use { it.readText() }
        webview.webViewClient = PageLoadClient()
        webview.settings.javaScriptEnabled = true
        webview.settings.javaScriptCanOpenWindowsAutomatically = true
        webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    private fun handleNotification() {
        launchSafe {
            // The code is saved before routing, so other screens can read it from
            // "pendingNotification".
            PrefsStore.putString(this@LaunchActivity, "pendingNotification", intent.getStringExtra("code"))
            when(intent.getStringExtra("code")) {
                "kyc_tier_1_rejected" -> {
                    // A "kyc_tier_1_rejected" notification opens an email app in a new task and
                    // closes this screen.
                    Intent(Intent.ACTION_MAIN).run {
                        addCategory(Intent.CATEGORY_APP_EMAIL)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(this)
                    }
                    finish()
                }
                else -> if (DeepLinkManager.handleIntent(this@LaunchActivity, intent.getStringExtra("code").orEmpty(), intent)) {
                    finish()
                } else {
                    launchApp()
                }
            }
        }
    }

    fun initBranch() {
        val listener = object : Branch.BranchReferralInitListener {
            override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
                if (error == null) {
                    // Routes are tried in this order: Branch "~feature" JSON, then any intent URI,
                    // then a "code" extra, then the normal start; each also returns its non-null
                    // receiver, which stops the elvis chain.
                    referringParams?.optString("~feature", null)?.also {
                        val data = Gson().fromJson<JsonObject>(it, object : TypeToken<JsonObject>() {}.type)
                        val action = data["title"].asString
                        pendingAction = { handleBranchDeepLink(action, data) }
                    } ?: intent.data?.also {
                        // The parameter may be null when the URI has no "data" query, and it is
                        // passed on unchanged.
                        val dataParam = intent?.data?.getQueryParameter("data")
                        pendingAction = {
                            PaymentActivity.launch(this@LaunchActivity, dataParam)
                            finish()
                        }
                    } ?: if (intent.hasExtra("code")) {
                        pendingAction = { handleNotification() }
                    } else {
                        pendingAction = { launchApp() }
                    }
                    Timber.d(referringParams?.toString(2))
                } else {
                    Timber.d(error.message)
                    // On a Branch error the intent's URI and code are ignored and the normal start
                    // is used.
                    pendingAction = { launchApp() }
                }
            }
        }

        Branch.getInstance().initSession(listener, intent.data, this)
    }

    /**
     * If getSession throws, the user falls back to login or onboarding just as with no token;
     * finish runs after both paths.
     */
    fun launchApp() = launch {
        try {
            val currentToken = GlobalStorage.token
            if (currentToken == null) {
                openNextScreen()
            } else {
                GlobalStorage.user = ElipayApi.auth.getSession()

                MainActivity.start(this@LaunchActivity)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        } catch (ex: Exception) {
            openNextScreen()
        }
        finish()
    }

    private fun openNextScreen() {
        val finished = PrefsStore.getBoolean(this, "onboardingFinished")

        // Login is shown once the "onboardingFinished" flag is true; otherwise onboarding is
        // shown.
        startActivity(Intent(this, if (finished) LoginActivity::class.java else OnboardingActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onBackPressed() {
        // Back closes the whole task rather than returning to an earlier screen.
        finishAffinity()
    }

    inner class PageLoadClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            if (ready || readyScheduled) {
                return
            }
            readyScheduled = true

            // The WebView's alpha is raised to 1 at 100 ms after load.
            webview.postDelayed( {
                webview.alpha = 1f
            }, 100)

            // At 2000 ms ready flips and the current pendingAction runs; if Branch has not
            // answered yet, this is the no-op and the setter fires the route later.
            webview.postDelayed( {
                ready = true
                pendingAction()
            }, 2000)

            super.onPageFinished(view, url)
        }
    }
}
