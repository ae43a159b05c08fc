/*
 * Retrofit interface for loyalty and referral endpoints; every call is a suspend function, so it
 * runs inside a coroutine and returns the parsed body or throws. GET methods pass their arguments
 * as query parameters, while the form and multipart methods send theirs in the request body.
 */
package com.dranetor.app.api.loyalty

import com.dranetor.app.api.PaginatedResponse
import okhttp3.MultipartBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface LoyaltyService {
    @GET("loyalty/details")
    suspend fun getDetails(): LoyaltyStatus

    @GET("loyalty/status/total")
    suspend fun getLoyaltyStatus(): LoyaltyInfoResponse

    @GET("loyalty/status")
    suspend fun getPaymentLoyaltyStatus(@Query("payment_id") paymentId: String): PaymentLoyaltyStatus

    /**
     * Same path as getPaymentLoyaltyStatus but paged by offset and limit; the companion's FILTER_
     * values fit filter, a null hoursSpan is left out of the query, and results default to
     * -created order.
     */
    @GET("loyalty/status")
    suspend fun getPaymentLoyaltyList(
        @Query("filter") filter: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("hours_span") hoursSpan: Int? = null,
        @Query("order_by") orderBy: String = "-created"
    ): PaginatedResponse<PaymentLoyaltyStatus>

    @GET("user/referral")
    suspend fun getRefferalLink(): ReferralLinkResponse

    @GET("user/referral/status")
    suspend fun getRefferedUsers(): List<RefferalUser>

    /**
     * Multipart upload: payment_id goes as its own part beside the photo part.
     */
    @Multipart
    @POST("loyalty/photo")
    suspend fun sendPhoto(@Part("payment_id") paymentId: Int, @Part photo: MultipartBody.Part)

    @GET("loyalty/question")
    suspend fun getPaymentQuestion(@Query("payment_id") paymentId: Int): LoyaltyQuestionResponse

    /**
     * Posts a rating; name defaults to android_app when the caller omits it.
     */
    @FormUrlEncoded
    @POST("payment/socialrating")
    suspend fun sendPaymentRating(@Field("payment_id") paymentId: Int, @Field("rating") rating: Int, @Field("name") name: String = "android_app")

    @FormUrlEncoded
    @POST("payment/answer")
    suspend fun sendPaymentAnswer(@Field("question_id") questionId: Int, @Field("value") value: String, @Field("payment_id") paymentId: Int): Map<String, String>

    companion object {
        const val FILTER_CLAIMED = "claimed"
        const val FILTER_REMAINING = "remaining"
    }
}
