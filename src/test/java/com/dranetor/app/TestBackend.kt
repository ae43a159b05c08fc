package com.dranetor.app

import android.view.View
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.auth.LoginRequest
import com.dranetor.app.ui.components.NumpadInput
import com.dranetor.stubs.backend.WalletServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import java.net.URI

/** The backend stand-in (stubs/) on the port that surefire points the app at (elipay.api.url). */
object TestBackend {
    val server: WalletServer by lazy { WalletServer(URI(System.getProperty("elipay.api.url")).port).start() }

    /** Logs in as the app does, keeping the session token and key part in GlobalStorage. */
    fun login(email: String = "demo@wallet.example", password: String = "Demo1234!") = runBlocking {
        server
        val login = ElipayApi.auth.login(LoginRequest(email, password))
        GlobalStorage.token = login.token
        GlobalStorage.keyPart = login.parts.first()
    }

    /** A fresh confirmed account on the stand-in, so tests don't share balances. */
    fun newUser(email: String, balances: Map<Int, String> = emptyMap(), kyc: String = "tier1"): String {
        val user = server.state.addUser(email, "Secret123!")
        user.confirmed = true
        user.kyc = kyc
        balances.forEach { (currency, amount) -> user.balances[currency] = java.math.BigDecimal(amount) }
        return email
    }

    /**
     * Runs the main looper until [done] holds with none of the app's requests in flight (replies arrive
     * on other threads, so a step never starts while the last one's answers are still coming), or fails after [ms].
     * A reply handled in the last run may send the next request: then it waits for that one too.
     */
    fun await(ms: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        fun inFlight() = runCatching { ElipayApi.client.dispatcher.runningCallsCount() }.getOrDefault(0) > 0
        do {
            while (!done() || inFlight()) {
                check(System.currentTimeMillis() < end) { "condition not reached in $ms ms" }
                ShadowLooper.idleMainLooper()
                Thread.sleep(10)
            }
            ShadowLooper.idleMainLooper()
        } while (inFlight())
    }
}

/** The key a user presses for [c] (a digit, '.', or '<' to delete), which the screen must have laid out to be pressed. */
fun NumpadInput.key(c: Char): View = getChildAt(when (c) { '.' -> 9; '0' -> 10; '<' -> 11; else -> c - '1' })
    .also { assertTrue("key $c is not laid out", it.width > 0 && it.height > 0) }
