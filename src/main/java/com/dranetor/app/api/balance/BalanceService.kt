/*
 * Retrofit interface whose suspending GET on balance/ returns all balances.
 */
package com.dranetor.app.api.balance

import retrofit2.http.GET

interface BalanceService {

    @GET("balance/")
    suspend fun getBalances() : ArrayList<Balance>

}
