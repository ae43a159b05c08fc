/*
 * Keeps app settings in memory and writes each one to PrefsStore under a fixed key the moment it
 * is assigned, using ElipayApplication.instance as the context, so that instance must exist before
 * any assignment. load reads every key back and assigns through the same setters, which writes
 * each value straight back to storage. The onboarding and help flags have no in-memory copy and
 * can only be written. reset clears the account-related values but leaves language, loginDone,
 * eliActiveCutoff and the help flag as they are.
 */
package com.dranetor.app.util

import android.content.Context
import com.dranetor.app.ElipayApplication
import com.dranetor.app.api.profile.KycStatusResponse
import com.dranetor.app.ui.main.settings.LanguageAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

object AppPrefs {

    var language = "EN"
        set(value) {
            field = value
            PrefsStore.putString(ElipayApplication.instance, "lang", value)
        }

    var fingerprintEnabled = false
        set(value) {
            field = value
            PrefsStore.putBoolean(ElipayApplication.instance, "fingerprint", value)
        }

    var email = ""
        set(value) {
            field = value
            PrefsStore.putString(ElipayApplication.instance, "email", value)
        }

    fun setOnboardingFinished(value: Boolean) {
        PrefsStore.putBoolean(ElipayApplication.instance, "onboardingFinished", value)
    }

    var tier2Shown = false
        set(value) {
            field = value
            PrefsStore.putBoolean(ElipayApplication.instance, "tier2Shown", value)
        }

    /**
     * Gson gets the full KycStatusResponse type from this TypeToken subclass when serializing
     * kycStatus.
     */
    class KycStatusWriteType : TypeToken<KycStatusResponse>() {

    }

    class KycStatusReadType : TypeToken<KycStatusResponse>() {

    }

    var kycStatus: KycStatusResponse? = null
        set(value) {
            field = value
            // A null status passes null to putString, and SharedPreferences removes the key for a
            // null string, so load later reads it back as null.
            PrefsStore.putString(ElipayApplication.instance, "lastKycStatus", value?.let { Gson().toJson(value, KycStatusWriteType().type) })
        }

    var loginDone = false
        set(value) {
            field = value
            PrefsStore.putBoolean(ElipayApplication.instance, "loginDone", value)
        }

    fun setHelpShown(value: Boolean) {
        PrefsStore.putBoolean(ElipayApplication.instance, "helpShown", value)
    }

    var phoneVerificationShown = false
        set(value) {
            field = value
            PrefsStore.putBoolean(ElipayApplication.instance, "phoneVerificationShown", value)
        }

    var sepaNotificationShown = false
        set(value) {
            field = value
            PrefsStore.putBoolean(ElipayApplication.instance, "sepaNotificationShown", value)
        }


    var lastPaymentNotificationTime: Long = 0
        set(value) {
            field = value
            // Stored as text; load turns it back with toLongOrNull and falls back to 0 when the
            // key is missing or not a number.
            PrefsStore.putString(ElipayApplication.instance, "lastPaymentNotificationShown", "$value")
        }

    var canUseCreditCard = false
        set(value) {
            field = value
            PrefsStore.putBoolean(ElipayApplication.instance, "canUseCreditCard", value)
        }

    var eliActiveCutoff: Long = 0L
        set(value) {
            field = value
            PrefsStore.putString(ElipayApplication.instance, "eliActiveCutoff", "$value")
        }

    var referralCode: String? = null
        set(value) {
            field = value
            PrefsStore.putString(ElipayApplication.instance, "refferalCode", value)
        }

    fun reset() {
        fingerprintEnabled = false
        email = ""
        setOnboardingFinished(false)
        tier2Shown = false
        kycStatus = null
        phoneVerificationShown = false
        sepaNotificationShown = false
        lastPaymentNotificationTime = 0
        canUseCreditCard = false
        referralCode = ""
    }


    fun load(context: Context) {
        language = PrefsStore.getString(context, "lang") ?: Locale.getDefault().language
        if (!LanguageAdapter.languages.contains(language.toUpperCase())) language = "EN"
        fingerprintEnabled = PrefsStore.getBoolean(context, "fingerprint")
        email = PrefsStore.getString(context, "email") ?: ""
        setOnboardingFinished(PrefsStore.getBoolean(context, "onboardingFinished"))
        tier2Shown = PrefsStore.getBoolean(context, "tier2Shown")
        // Parsed with the matching read TypeToken; a missing key leaves kycStatus null.
        kycStatus = PrefsStore.getString(context, "lastKycStatus")?.let { Gson().fromJson<KycStatusResponse>(it, KycStatusReadType().type) }
        setHelpShown(PrefsStore.getBoolean(context, "helpShown"))
        loginDone = PrefsStore.getBoolean(context, "loginDone")
        phoneVerificationShown = PrefsStore.getBoolean(context, "phoneVerificationShown")
        sepaNotificationShown = PrefsStore.getBoolean(context, "sepaNotificationShown")
        lastPaymentNotificationTime = PrefsStore.getString(context, "lastPaymentNotificationShown")?.toLongOrNull() ?: 0L
        canUseCreditCard = PrefsStore.getBoolean(context, "canUseCreditCard")
        eliActiveCutoff = PrefsStore.getString(context, "eliActiveCutoff")?.toLongOrNull() ?: 0L
        referralCode = PrefsStore.getString(context, "refferalCode")
    }
}
