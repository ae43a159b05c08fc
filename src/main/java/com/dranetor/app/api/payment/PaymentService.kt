/*
 * Declares the Retrofit endpoints for the payment flow: fetching the last active payment for a
 * merchant, loading payment details, submitting a crypto payment, requesting a withdrawal and
 * confirming it by notification code. Every method is suspend, so calls run inside coroutines and
 * non-success HTTP responses surface as exceptions.
 */
package com.dranetor.app.api.payment

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PaymentService {
    @GET("payment/active/last/")
    suspend fun lastPayment(@Query("merchant_id") merchantId: String): LastPayment
    /**
     * Form-encoded PATCH that sends the boolean as the payment_option_enable field and parses the
     * response into Payment.
     */
    @FormUrlEncoded
    @PATCH("payment/")
    suspend fun paymentDetails(
        @Field("payment_id") paymentId: String,
        @Field("payment_option_enable") invalidPaymentIds: Boolean
    ): Payment

    @FormUrlEncoded
    @POST("payment/crypto/")
    suspend fun makePayment(
        @Field("payment_id") paymentId: String,
        @Field("currency") paymentCurrency: Int,
        @Field("amount") paymentAmount: String
    ): Map<String, String>
    /**
     * The withdraw session ID travels as a request header, while amount, currency and address go
     * in the form body.
     */
    @FormUrlEncoded
    @PATCH("withdraw/")
    suspend fun makeTransfer(
        @Header("X-GCR-WithdrawSessionID") sessionID: String,
        @Field("amount") amount: String,
        @Field("currency") currency: Int,
        @Field("address") address: String
    ): Map<String, String>
    /**
     * The leading slash makes Retrofit resolve this path from the host root, not under the base
     * URL's path, and the Unit return discards any response body.
     */
    @PATCH("/api/v2/withdraw/{notification_code}")
    suspend fun confirmWithdraw(@Path("notification_code") notificationCode: String)
}
