/*
 * Declares Retrofit suspend endpoints for ticker data. One returns the list of closing entries and
 * the other returns only the last entry. Both send currency 9 unless the caller passes another
 * value.
 */
package com.dranetor.app.api.ticker

import retrofit2.http.GET
import retrofit2.http.Query

interface TickerService {

    @GET("ticker/closing")
    suspend fun getTickerEntries(
        @Query("currency") currency: Int = 9
    ): List<TickerEntry>

    @GET("ticker/last")
    suspend fun getLastEntry(
        @Query("currency") currency: Int = 9
    ): TickerEntry

}
