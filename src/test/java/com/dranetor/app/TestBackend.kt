package com.dranetor.app

import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.auth.LoginRequest
import com.dranetor.stubs.backend.WalletServer
import kotlinx.coroutines.runBlocking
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
}
