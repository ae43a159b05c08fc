/*
 * Declares the Retrofit calls for sign-up, login, session, password and phone-code endpoints, all
 * as suspend functions that coroutines call through ElipayApi.auth. Login sends a JSON body and
 * returns the session token and key parts, which the caller stores in GlobalStorage. getSession
 * and later calls succeed only once that token is held. The other POSTs are form-encoded and
 * return nothing on success. A refused call surfaces as an HttpException that the tests read with
 * errorResponse().
 */
package com.dranetor.app.api.auth

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthService {
    /**
     * The only call sent as a JSON body (LoginRequest); the rest use form fields.
     */
    @POST("auth/login/")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @GET("auth/session/")
    suspend fun getSession(): User

    @FormUrlEncoded
    @POST("auth/register/")
    suspend fun register(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("password_confirm") passwordConfirm: String,
        @Field("referral_code") referralCode: String?,
        @Field("newsletter") newsletter: Boolean
    )

    @FormUrlEncoded
    @POST("auth/confirm/")
    suspend fun confirmMail(@Field("token") token: String)

    @FormUrlEncoded
    @POST("auth/password/reset/")
    suspend fun resetPassword(@Field("email") email: String)

    @FormUrlEncoded
    @POST("auth/password/reset/confirm/")
    suspend fun setNewPassword(
        @Field("token") token: String,
        @Field("password") password: String,
        @Field("password_confirm") passwordConfirm: String
    )

    /**
     * All three fields are sent as given.
     */
    @FormUrlEncoded
    @POST("auth/password/change/")
    suspend fun changePassword(
        @Field("current_password") current: String,
        @Field("new_password") new: String,
        @Field("new_password_confirm") confirm: String
    )

    @POST("auth/logout/")
    suspend fun logout()

    @FormUrlEncoded
    @POST("auth/phone/send/")
    suspend fun sendCode(@Field("phone") phone: String)

    @FormUrlEncoded
    @POST("auth/phone/resend/")
    suspend fun resendCode(@Field("phone") phone: String)

    @FormUrlEncoded
    @POST("auth/phone/validate/")
    suspend fun validateCode(@Field("code") code: String)
}
