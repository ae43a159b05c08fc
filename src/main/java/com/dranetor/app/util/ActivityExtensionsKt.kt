/*
 * Extension helpers for activities, fragments and views. They toggle whether content draws under
 * the status bar and whether its icons are light or dark, measure the status bar, find views that
 * may be absent, register and unregister local broadcast receivers, and scroll a view into sight.
 * The system UI helpers only change the flags they name, because each one ORs or masks the decor
 * view's existing flags rather than replacing them. Each receiver registration should be matched
 * by an unregister with the same receiver instance.
 */
package com.dranetor.app.util

import android.annotation.TargetApi
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dranetor.app.ui.BaseActivity

fun BaseActivity.extendUnderStatusBar(extend: Boolean = true) {
    if (extend) {
        window.statusBarColor = Color.TRANSPARENT
        // LAYOUT_FULLSCREEN lets content draw behind the transparent status bar, and LAYOUT_STABLE
        // keeps insets from shifting when bars show or hide.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    } else {
        // Clears only these two flags and keeps all other visibility bits; the status bar colour
        // is left unchanged.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN).inv()
    }
}

fun Activity.extendsUnderStatusBar(): Boolean {
    // Infix "and" binds tighter than "!=", so this tests the masked bit; StatusBarMarginListener
    // uses it to decide the image margin.
    return window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0
}

/**
 * Any exception thrown by the lookup becomes null, and a missing id already returns null.
 */
fun <T : View> AppCompatActivity.findOptionalViewById(id: Int): T? {
    return try {
        this.findViewById(id)
    } catch(exception: Exception) {
        null
    }
}

fun AppCompatActivity.getColorCompat(id: Int): Int {
    return ContextCompat.getColor(this, id)
}

fun Activity.getStatusBarHeight(): Int {
    // getIdentifier returns 0 when the platform dimension is not found, so the result falls back
    // to 0 pixels.
    val statusBarIdentifier = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if  (statusBarIdentifier > 0) resources.getDimensionPixelSize(statusBarIdentifier) else 0
}

fun Activity.registerLocalReceiver(filter: String, receiver: BroadcastReceiver) {
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter(filter))
}

fun Fragment.registerLocalReceiver(filter: String, receiver: BroadcastReceiver) {
    // requireContext throws if the fragment is not attached, so call this only between attach and
    // detach.
    LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, IntentFilter(filter))
}

/**
 * Widens the view's own drawing rect by the paddings, converted from dp, and asks its parents to
 * bring it into view. With immediate set to false the scroll may be animated.
 */
fun View.requestOwnRectangleOnScreen(topPadding: Float = 16F, bottomPadding: Float = 16F) {
    val rect = Rect()
    this.getDrawingRect(rect)
    rect.bottom += bottomPadding.dp
    rect.top -= topPadding.dp
    this.requestRectangleOnScreen(rect, false)
}

/**
 * The light-status-bar flag turns the status bar icons dark so they show on a light background;
 * setting it to false clears only that bit.
 */
@TargetApi(Build.VERSION_CODES.M)
fun Activity.setLightStatusBar(light: Boolean) {
    if (light) {
        this.window.decorView.apply { systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR }
    } else {
        this.window.decorView.apply { systemUiVisibility = systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() }
    }
}

fun Activity.unregisterLocalReceiver(receiver: BroadcastReceiver) {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
}

fun Fragment.unregisterLocalReceiver(receiver: BroadcastReceiver) {
    LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
}
