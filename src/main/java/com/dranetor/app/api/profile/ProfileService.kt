/*
 * Declares the Retrofit endpoints for reading and updating the user's profile, uploading document
 * and photo files, posting gdpr and newsletter flags, and fetching KYC status, reward
 * configuration and user settings. Every method except createProfile is a suspend call that
 * returns a parsed body or nothing. createProfile instead returns a Call, which sends nothing
 * until it is executed or enqueued.
 */
package com.dranetor.app.api.profile

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part

interface ProfileService {
    @PATCH("profile/")
    fun createProfile(@Body profile: ProfileData): Call<ProfileData>

    @GET("profile/")
    suspend fun getProfile(): UserProfile

    /**
     * Retrofit leaves out any field whose value is null, so passing only one flag sends only that
     * one.
     */
    @FormUrlEncoded
    @POST("user/services")
    suspend fun updateServices(@Field("gdpr") gdpr: Boolean? = null, @Field("newsletter") newsletter: Boolean? = null)

    /**
     * backPart defaults to null, and Retrofit sends no part for a null value.
     */
    @Multipart
    @POST("profile/document/")
    suspend fun uploadDocument(@Part("type") type: Int, @Part frontPart: MultipartBody.Part, @Part backPart: MultipartBody.Part? = null, @Part("country") country: String)

    @Multipart
    @POST("profile/photo")
    suspend fun uploadPhoto(@Part photo: MultipartBody.Part)

    @PATCH("profile")
    suspend fun uploadProfile(@Body profile: ProfileRequest)

    @GET("kyc/status/")
    suspend fun getKycStatus() : KycStatusResponse

    /**
     * The leading slash makes this path resolve from the host root, ignoring any path in the base
     * URL.
     */
    @GET("/api/v3/reward-config")
    suspend fun getRewardConfig() : RewardConfig

    @GET("user/settings")
    suspend fun getUserInfo() : UserSettings
}
