/*
 * Declares the Retrofit suspend calls for stores, merchants, categories, autocomplete and
 * favourites. Retrofit leaves out query parameters whose value is null. It sends Collection and
 * Array parameters as one repeated parameter per element. The paged calls take an offset with a
 * limit that defaults to 10.
 */
package com.dranetor.app.api.stores

import com.dranetor.app.api.PaginatedResponse
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface StoreService {
    /**
     * lat and lon are passed as strings, and isOpen has no default, so callers must supply it even
     * when it is null.
     */
    @GET("stores")
    suspend fun getSpots(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int = 10,
        @Query("is_open") isOpen: Boolean?,
        @Query("lat") lat: String,
        @Query("lon") lon: String,
        @Query("tags") tags: Collection<String>? = null,
        @Query("q") q: String? = null,
        @Query("country") country: Collection<String>? = null,
    ): PaginatedResponse<Source>

    @GET("source/{id}")
    suspend fun getSource(@Path("id") id: String): Source

    @GET("tags")
    suspend fun getCategories(
        @Query("visible") visible: Boolean
    ): List<StoreCategory>

    /**
     * Unlike the other paged calls, this returns PaginatedFilterResponse. An empty tags array or a
     * null tags value adds no tags parameter.
     */
    @GET("merchants")
    suspend fun getOrganizations(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int = 10,
        @Query("tags") tags: Array<String>? = null,
        @Query("accepts_goc") acceptsGoc: Boolean? = null,
        @Query("new_stores") newStores: Boolean? = null,
        @Query("favourites") favourites: Boolean? = null,
        @Query("q") q: String? = null,
    ): PaginatedFilterResponse<Organization>

    /**
     * partial is sent as the literal string "True" unless the caller overrides it.
     */
    @GET("autocomplete/franchise")
    suspend fun getOrganisationAutofill(
        @Query("q") q: String,
        @Query("partial") partial: String = "True",
    ): List<String>


    /**
     * Adding and removing share the same path and differ only by HTTP method. Neither call has a
     * body or a return value.
     */
    @POST("merchant/favourites/{sourceId}")
    suspend fun addStoreToFavorites(
        @Path("sourceId") sourceId: String,
    )

    @DELETE("merchant/favourites/{sourceId}")
    suspend fun removeStoreFromFavorites(
        @Path("sourceId") sourceId: String,
    )

    /**
     * Uses the same "stores" path as getSpots but sends no coordinates and decodes the items as
     * Franchise.
     */
    @GET("stores")
    suspend fun getFranchises(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int = 10,
        @Query("tags") tags: Collection<String>? = null,
        @Query("q") q: String? = null,
        @Query("is_open") isOpen: Boolean?,
        @Query("country") country: Collection<String>? = null,
    ): PaginatedResponse<Franchise>
}
