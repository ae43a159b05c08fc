package com.dranetor.app.api.profile

import i.z
import retrofit2.b
import retrofit2.x.a
import retrofit2.x.c
import retrofit2.x.e_2
import retrofit2.x.f_2
import retrofit2.x.k_2
import retrofit2.x.n
import retrofit2.x.o
import retrofit2.x.p

interface ProfileService {
    @n("profile/")
    fun createProfile(@a profile: ProfileData): b<ProfileData>

    @f_2("profile/")
    suspend fun getProfile(): UserProfile

    @e_2
    @o("user/services")
    suspend fun updateServices(@c("gdpr") gdpr: Boolean? = null, @c("newsletter") newsletter: Boolean? = null)

    @k_2
    @o("profile/document/")
    suspend fun uploadDocument(@p("type") type: Int, @p frontPart: z.c, @p backPart: z.c? = null, @p("country") country: String)

    @k_2
    @o("profile/photo")
    suspend fun uploadPhoto(@p photo: z.c)

    @n("profile")
    suspend fun uploadProfile(@a profile: ProfileRequest)

    @f_2("kyc/status/")
    suspend fun getKycStatus() : KycStatusResponse

    /**
     * The leading slash makes this path resolve from the host root, ignoring any path in the base
     * URL.
     */
    @f_2("/api/v3/reward-config")
    suspend fun getRewardConfig() : RewardConfig

    @f_2("user/settings")
    suspend fun getUserInfo() : UserSettings
}
