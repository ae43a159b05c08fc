package com.dranetor.app.api

import com.dranetor.app.TestBackend
import com.dranetor.app.api.auth.LoginRequest
import com.dranetor.app.api.error.ApiErrorType
import com.dranetor.app.api.error.errorResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {

    @Test
    fun registerConfirmLoginAndUseTheToken() = runBlocking {
        val server = TestBackend.server
        GlobalStorage.token = null
        ElipayApi.auth.register("new@wallet.example", "Secret123!", "Secret123!", null, true)
        val token = server.state.user("new@wallet.example").confirmToken
        ElipayApi.auth.confirmMail(token)

        val login = ElipayApi.auth.login(LoginRequest("new@wallet.example", "Secret123!"))
        // Holding the token is what lets the calls below pass.
        GlobalStorage.token = login.token
        // A fresh account has no sources.
        assertTrue(ElipayApi.auth.getSession().source.isEmpty())
        // Its balances add up to zero euros.
        assertEquals(0, ElipayApi.balance.getBalances().sumOf { it.euro_amount }.toInt())
    }

    @Test
    fun callsWithoutTokenAreRefusedWith401() = runBlocking {
        TestBackend.server
        GlobalStorage.token = null
        try {
            ElipayApi.balance.getBalances()
            fail("expected 401")
        } catch (e: HttpException) {
            assertEquals(401, e.code())
            assertEquals(ApiErrorType.NOT_AUTHENTICATED, e.errorResponse()?.type)
        }
    }
}
