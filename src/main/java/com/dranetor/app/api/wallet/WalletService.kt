/*
 * Retrofit endpoints for wallets, called from coroutines: one creates a wallet for a currency
 * number, and the other fetches a wallet's details by using its address string as a path segment.
 */
package com.dranetor.app.api.wallet

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface WalletService {

    @FormUrlEncoded
    @POST("wallet/")
    suspend fun create(@Field("currency") currency: Int): Wallet


    @GET("wallet/details/{wallet}")
    suspend fun walletInfo(@Path("wallet") wallet: String): WalletInfo
}
