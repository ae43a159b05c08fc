/*
 * Shows a logout button; each tap launches a coroutine that revokes messaging tokens and logs out
 * remotely through ElipayApi. Whatever happens remotely, it then clears local preferences and the
 * in-memory token and restarts at LoginActivity in place of every open activity.
 */
package com.dranetor.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.util.AppPrefs
import kotlinx.coroutines.launch

class LogoutActivity : CoroutineAwareActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LogoutActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_logout)

        findViewById<Button>(R.id.logout_btn).setOnClickListener {
            launch {
                try {
                    // clearTokens runs first; if it throws, logout is skipped, but the finally
                    // block still resets the local session.
                    ElipayApi.messaging.clearTokens()
                    ElipayApi.auth.logout()
                } catch (e: Exception) {
                    // Failures are ignored; the local session is cleared regardless
                } finally {
                    AppPrefs.reset()
                    GlobalStorage.token = null

                    val intent = Intent(this@LogoutActivity, LoginActivity::class.java)
                    // finishAffinity closes this activity and the ones below it, so Back cannot
                    // return to a signed-in screen once LoginActivity starts.
                    finishAffinity()
                    startActivity(intent)
                }
            }
        }
    }
}
