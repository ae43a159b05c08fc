/*
 * Retrofit endpoints for reference data, callable only from coroutines because each is suspend;
 * getCountries leaves out is_expanded when it is null.
 */
package com.dranetor.app.api.globalData

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface GlobalDataService {

    @GET("/v3/currencies/")
    suspend fun getCurrencies(): List<Currency>

    @GET("/v3/country/{country}")
    suspend fun getCountryInfo(@Path("country") country: String): Country

    @GET("/v3/countries/")
    suspend fun getCountries(@Query("is_expanded") isExpanded: Boolean? = null): List<Country>
}
