/*
 * Sets up process-wide services when the app starts, and opens a notification screen after a local
 * broadcast. onCreate stores the instance and sets up crash reporting. It then plants a Timber
 * tree that drops every log call and initializes the API client, preferences, Branch and
 * analytics. Last, it registers the receiver for the "GLOBAL" action. The receiver reacts only
 * when the "code" extra is "KYC_NOTIFICATION_POPUP". In that case it opens NotificationActivity
 * four seconds later with a single message.
 */
package com.dranetor.app

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.dranetor.app.api.Analytics
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.ui.notifications.NotificationActivity
import com.dranetor.app.ui.notifications.NotificationModel
import com.dranetor.app.util.AppPrefs
import io.branch.referral.Branch
import io.fabric.sdk.android.Fabric
import timber.log.Timber

class ElipayApplication : Application() {

    private val kycReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getStringExtra("code")) {
                "KYC_NOTIFICATION_POPUP" -> {
                    // The no-argument Handler binds to the looper of the thread running onReceive,
                    // and the delay of 4000 is in milliseconds.
                    Handler().postDelayed({
                        NotificationActivity.start(
                                this@ElipayApplication,
                                arrayListOf(
                                        NotificationModel(
                                                getString(R.string.get_notified_when_elly_unlocked),
                                                getString(R.string.kyc_notification_permission_subtext)
                                        )
                                )
                        )
                    }, 4000)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so any code that reads the instance during the initializations below
        // finds it set.
        instance = this

        val core = CrashlyticsCore.Builder()
            .disabled(false)
            .build()
        Fabric.with(
            this, Crashlytics.Builder()
                .core(core)
                .build()
        )
        // With this as the only tree planted here, Timber calls across the app produce no output.
        Timber.plant(SilentLogTree())

        ElipayApi.init(this)
        AppPrefs.load(this)
        Branch.getAutoInstance(this)
        Analytics.init(this)

        kycReceiver.let {
            LocalBroadcastManager.getInstance(this).registerReceiver(it, IntentFilter("GLOBAL"))
        }
    }

    private class SilentLogTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // ничего не делаем
        }
    }

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException, and
         * only this class can assign it.
         */
        lateinit var instance: ElipayApplication
            private set
    }
}
