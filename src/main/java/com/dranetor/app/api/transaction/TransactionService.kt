/*
 * Declares Retrofit endpoints for reading transactions: single lookups, paged lists and the type
 * names. Each function is suspend, so it must be called from a coroutine.
 */
package com.dranetor.app.api.transaction

import com.dranetor.app.api.PaginatedResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface TransactionService {

    @GET("transaction")
    suspend fun getTransaction(
        @Query("payment_id") paymentId: Int?            = null,
        @Query("id") id: Int?                           = null,
    ): List<Transaction>

    @GET("transaction")
    suspend fun getTransactions(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("transaction_filters") transactionFilters: List<String> = emptyList(),
    ): PaginatedResponse<Transaction>

    @GET("transaction/types")
    suspend fun getTransactionTypes(): Map<Int, String>
}
