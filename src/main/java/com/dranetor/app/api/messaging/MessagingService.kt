/*
 * Declares Retrofit suspend endpoints for notification preferences, logout and device token
 * registration. Both editNotificationChannel overloads PUT to the same path with channel_id filled
 * in. One sends a whole NotificationPreference as the body and the other sends a map of strings.
 */
package com.dranetor.app.api.messaging

import retrofit2.http.Body
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Field
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface MessagingService {

    @GET("messaging/notification/preference")
    suspend fun notificationChannelList(): ArrayList<NotificationPreference>?

    @PUT("messaging/notification/preference/{channel_id}")
    suspend fun editNotificationChannel(
        @Path(value = "channel_id") channelId: Int,
        @Body body: NotificationPreference
    ): NotificationPreference?

    @PUT("messaging/notification/preference/{channel_id}")
    suspend fun editNotificationChannel(
        @Path(value = "channel_id") channelId: Int,
        @Body body: Map<String, String>
    ): NotificationPreference?

    @POST("logout")
    suspend fun clearTokens()

    /**
     * Sends the token as a form-encoded field named token rather than as a request body.
     */
    @FormUrlEncoded
    @POST("messaging/notification/token")
    suspend fun registerDevice(
        @Field("token") token: String
    )
}
