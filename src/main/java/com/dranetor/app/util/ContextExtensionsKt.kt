package com.dranetor.app.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.util.TypedValue
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Walks down the ContextWrapper chain one base context at a time until it finds an Activity, and
 * returns null if the chain ends at a context that is neither.
 */
fun Context.getActivity(): Activity? {
    return when (this) {
        is Activity -> this
        is ContextWrapper -> {
            this.baseContext?.getActivity()
        }
        else -> null
    }
}

fun Context.getColorCompat(id: Int): Int {
    return ContextCompat.getColor(this, id)
}

/**
 * Uses the system display metrics, not a context's, and truncates to Int; at density 2.75, 16.dp
 * gives 44. sp keeps the Float.
 */
val Number.dp get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics).toInt()
val Number.sp get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.toFloat(), Resources.getSystem().displayMetrics)

fun Context.notificationsEnabled(): Boolean {
    return NotificationManagerCompat.from(this).areNotificationsEnabled()
}

fun Fragment.notificationsEnabled(): Boolean {
    return requireContext().notificationsEnabled()
}
