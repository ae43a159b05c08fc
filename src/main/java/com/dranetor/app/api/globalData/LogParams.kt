/*
 * Parameter key names sent with analytics events, internal to this module.
 */
package com.dranetor.app.api.globalData

internal object LogParams {
    // onboarding
    const val ONBOARDING_SCREEN_COUNT = "screen_count"

    // kyc
    const val PHOTO_TYPE = "photo_type"
}
