package com.dranetor.app.api

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.error.ApiErrorHandler
import com.dranetor.app.api.error.ApiErrorType
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.ui.GenericErrorActivity
import com.dranetor.app.ui.LoginActivity
import com.dranetor.app.ui.MaintenaceModeActivity
import com.dranetor.app.ui.MigrationPopupActivity
import com.dranetor.app.ui.kycNew.BookCallActivity
import com.dranetor.app.ui.phone_verification.PhoneVerificationActivity
import com.dranetor.app.ui.register.RegisterActivity
import com.dranetor.app.util.AppPrefs
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response

/** ApiErrorHandler's fault paths for replies of the backend (stand-in), and the session token and caches around them. */
@RunWith(RobolectricTestRunner::class)
class ApiErrorHandlerTest {
    @Before
    fun setUp() {
        TestBackend.server
        GlobalStorage.clearCache()
    }

    /**
     * Returns the HttpException that block throws. If block completes, the AssertionError is not
     * caught here and fails the test; other exceptions propagate too.
     */
    private fun failure(block: suspend () -> Unit): HttpException = runBlocking {
        try { block(); throw AssertionError("expected an error reply") } catch (e: HttpException) { e }
    }

    /** The reply a host sends that the stand-in has no route for, in the stand-in's error shape. */
    private fun reply(code: Int, type: String) = HttpException(Response.error<Any>(code,
        """{"code":"$type","message":"$type","error":"$type"}""".toResponseBody("application/json".toMediaType())))

    /**
     * nextStartedActivity removes the intent it returns, so successive calls see successive
     * starts, and null means nothing more was started.
     */
    private fun startedBy(host: Activity) = shadowOf(host).nextStartedActivity?.component?.className

    @Test
    fun anExpiredSessionAsksForLoginAgainAndReplaysTheJob() {
        val email = TestBackend.newUser("reauth${System.nanoTime()}@wallet.example")
        AppPrefs.email = email
        GlobalStorage.token = "expired"
        val host = Robolectric.buildActivity(BookCallActivity::class.java).setup().get()
        host.findViewById<View>(R.id.positive_button).performClick()
        TestBackend.await { shadowOf(host).peekNextStartedActivityForResult() != null }
        val relogin = shadowOf(host).nextStartedActivityForResult
        // startActivityForResult also records the intent as a plain start; comparing both takes it
        // off that queue, so startedBy later sees only the replayed job's start.
        assertEquals(relogin.intent, shadowOf(host).nextStartedActivity)
        assertEquals(LoginActivity::class.java.name, relogin.intent.component?.className)
        assertEquals(5, relogin.requestCode)
        assertTrue(relogin.intent.getBooleanExtra("intent_reauth", false))

        val login = Robolectric.buildActivity(LoginActivity::class.java, relogin.intent).setup().get()
        shadowOf(login).setIsTaskRoot(false)
        // Only the password is typed; the test relies on the email that AppPrefs.email was given
        // above.
        login.findViewById<EditText>(R.id.password).setText("Secret123!")
        login.findViewById<View>(R.id.login_button).performClick()
        TestBackend.await { login.isFinishing }
        assertEquals(1, shadowOf(login).resultCode)
        // Robolectric does not carry LoginActivity's result back, so the test delivers it to the
        // host by hand.
        shadowOf(host).receiveResult(relogin.intent, shadowOf(login).resultCode, null)
        TestBackend.await { shadowOf(host).peekNextStartedActivity() != null }
        // The replayed job's reply sends this fresh account to phone verification.
        assertEquals(PhoneVerificationActivity::class.java.name, startedBy(host))
    }

    @Test
    fun fieldErrorsOfTheReplyLandOnTheFormFields() {
        // Registration runs without a session token.
        GlobalStorage.token = null
        val host = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        host.findViewById<EditText>(R.id.email).setText("demo@wallet.example")
        host.findViewById<EditText>(R.id.password).setText("Secret123!")
        host.findViewById<View>(R.id.register_button).performClick()
        val emailLayout = host.findViewById<TextInputLayout>(R.id.email_layout)
        TestBackend.await { emailLayout.error != null }
        assertEquals("A user with that email already exists.", emailLayout.error.toString())
        // A field error stays on the form: no screen is started.
        assertNull(startedBy(host))
    }

    @Test
    fun otherFailuresOpenTheirScreens() {
        val host = Robolectric.buildActivity(BookCallActivity::class.java).setup().get()
        // reply() builds the failure without a network call, so only the code and type decide the
        // screen.
        ApiErrorHandler.handleErrors(reply(400, "deprecatedAppVersion"), host)
        assertEquals(MigrationPopupActivity::class.java.name, startedBy(host))
        ApiErrorHandler.handleErrors(reply(503, "maintenance"), host)
        assertEquals(MaintenaceModeActivity::class.java.name, startedBy(host))
        val unknown = failure { ElipayApi.auth.resetPassword("nobody@wallet.example") }
        assertEquals(ApiErrorType.USER_BY_EMAIL_MISSING, unknown.errorResponse()?.type)
        ApiErrorHandler.handleErrors(unknown, host)
        assertEquals(GenericErrorActivity::class.java.name, startedBy(host))
    }

    @Test
    fun rewardConfigIsCachedAndKeptWhenARefetchFails() = runBlocking {
        TestBackend.login()
        val seed = TestBackend.server.state.seed
        val original = seed.get("reward_config").deepCopy()
        try {
            assertEquals(5.0, GlobalStorage.getRewardConfig().kyc.value.amount, 0.0)
            seed.getAsJsonObject("reward_config").getAsJsonObject("kyc").getAsJsonObject("value").addProperty("amount", 10.0)
            // Still 5.0 after the seed changed: the value is served from GlobalStorage's cache
            // without a new request.
            assertEquals(5.0, GlobalStorage.getRewardConfig().kyc.value.amount, 0.0)
            GlobalStorage.clear("rewardConfig")
            GlobalStorage.token = null
            // With the cache entry cleared and no token, the refetch gets 401 and the exception
            // reaches the caller.
            assertEquals(401, failure { GlobalStorage.getRewardConfig() }.code())
            // The failed refetch leaves the value cached before it in place.
            assertEquals(5.0, GlobalStorage.rewardConfig!!.kyc.value.amount, 0.0)
            TestBackend.login()
            // After logging in again the refetch succeeds and shows the changed seed.
            assertEquals(10.0, GlobalStorage.getRewardConfig().kyc.value.amount, 0.0)
        } finally {
            seed.add("reward_config", original)
        }
    }
}
