/*
 * Links a deep-link code to the activity it opens, with an optional suspend hook that turns the
 * incoming, possibly null, Bundle into the Bundle to use.
 */
package com.dranetor.app.util

import android.app.Activity
import android.os.Bundle

data class DeepLinkEntry(
    val code: String,
    val activityClass: Class<out Activity>,
    val preLaunch: (suspend (Bundle?) -> Bundle)?,
)
