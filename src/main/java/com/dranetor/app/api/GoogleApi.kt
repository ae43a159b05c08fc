package com.dranetor.app.api

import com.dranetor.app.api.google.GooglePredictions
import com.dranetor.app.ui.kyc.PlaceSearchType
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Google Places Autocomplete. The host can be pointed elsewhere with the system property
 * "elipay.google.url", the key comes from "elipay.google.key". Uses its own client, so the
 * session token is never sent to Google.
 */
object GoogleApi {
    private interface PlacesService {
        @GET("maps/api/place/autocomplete/json")
        suspend fun autocomplete(
            @Query("input") input: String,
            @Query("types") types: String,
            @Query("key") key: String
        ): GooglePredictions
    }

    private val service: PlacesService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("elipay.google.url") ?: "https://maps.googleapis.com/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PlacesService::class.java)
    }

    suspend fun search(input: CharSequence, type: PlaceSearchType): GooglePredictions =
        service.autocomplete(input.toString(), type.label, System.getProperty("elipay.google.key") ?: "")
}
