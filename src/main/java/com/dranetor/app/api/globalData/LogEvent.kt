/*
 * Event name strings for analytics, visible only inside this module, covering onboarding and
 * account steps, then the KYC photo and submission flow.
 */
package com.dranetor.app.api.globalData

internal object LogEvent {
    const val ONBOARDING_VIEWED = "onboarding_viewed"

    const val GDPR_ACCEPTED = "gdpr_accepted"
    const val ACC_CREATE_CLICKED = "account_create_clicked"
    const val ACC_REGISTERED = "account_registered"
    const val DEPOSIT_CLICKED = "deposit_clicked"

    const val KYC_STARTED = "kyc_started"
    const val KYC_ID_SELECTED = "kyc_id_selected"
    const val KYC_PASSPORT_SELECTED = "kyc_passport_selected"
    const val KYC_SUBMITTED = "kyc_submitted"
    const val RETAKE_PHOTO = "photo_retaken"
    /**
     * Name and value differ: code uses KYC_DONE, but the string it carries is "kyc_ok_state".
     */
    const val KYC_DONE = "kyc_ok_state"
    const val KYC_RETRY = "kyc_retry_attempted"
    const val ACTIVATE_CAMERA = "photo_initiated"
}
