/*
 * Shows the notifications passed in through the intent as a list and asks the user to turn
 * notifications on in the system settings. `start` stores the list under the key "notifications",
 * and `onCreate` and `onResume` both read it back from the intent. The allow button opens the
 * settings and sets `notificationsAllowed`. When the user comes back, `onResume` sees that flag
 * and finishes the screen. In both that path and the later button, the main screen opens only when
 * there is more than one notification.
 */
package com.dranetor.app.ui.notifications

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.util.setLightStatusBar

class NotificationActivity : CoroutineAwareActivity() {

    companion object {

        fun start(context: Context, notifications: ArrayList<NotificationModel>) {
            val intent = Intent(context, NotificationActivity::class.java).apply {
                putExtra("notifications", notifications)
                // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK
                // because that context has no task of its own; an Application context is the case
                // handled here.
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            context.startActivity(intent)
        }

    }

    /**
     * Stays false until the allow button is tapped, so the first onResume after onCreate does
     * nothing; only a resume after that tap closes the screen.
     */
    private var notificationsAllowed = false

    /**
     * Chooses the settings intent by API level: Android O and later pass the package under the
     * platform extra key, Android 5–7 pass "app_package" and "app_uid", and anything older opens
     * the app details page.
     */
    private fun launchNotificationSettings() {

        val intent = Intent()

        when {
            android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
            }
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP -> {
                //for Android 5-7
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"

                // for Android 5-7
                intent.putExtra("app_package", packageName)
                intent.putExtra("app_uid", applicationInfo.uid)
            }
            else -> {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                // The URI is "package:" followed by this app's package name, which selects the app
                // whose details page opens.
                intent.data = Uri.parse("package:${packageName}")
            }
        }

        // The screen stays open: onResume, back from the settings, opens the main screen.
        startActivity(intent)

    }

    fun setNotificationsAllowed(notificationsAllowed: Boolean) {
        this.notificationsAllowed = notificationsAllowed
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.parseColor("#e0f8fc")
        setLightStatusBar(true)

        setContentView(R.layout.notification_activity)

        val notificationAdapter = NotificationAdapter()
        // A missing extra falls back to an empty list, so the screen shows no rows instead of
        // failing.
        val notifications = intent.getParcelableArrayListExtra<NotificationModel>("notifications") ?: arrayListOf()

        notificationAdapter.notifications = notifications

        findViewById<RecyclerView>(R.id.notification_list).adapter = notificationAdapter
        findViewById<RecyclerView>(R.id.notification_list).layoutManager = LinearLayoutManager(this)
        // The divider is added only for two or more rows, which is the same size rule the adapter
        // uses for its view type.
        if (notificationAdapter.notifications.size > 1) {
            findViewById<RecyclerView>(R.id.notification_list).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        }

        // Settings is launched first and the flag is set in the same click, so the flag is already
        // true when onResume runs on return.
        findViewById<Button>(R.id.allow_notification).setOnClickListener {
            launchNotificationSettings()
            setNotificationsAllowed(true)
        }

        // Leaves without visiting settings; as in onResume, the main screen opens only for more
        // than one notification.
        findViewById<android.widget.Button>(R.id.later_button).setOnClickListener {
            finish()
            if (notifications.size > 1) {
                MainActivity.start(this)
            }
        }

    }

    override fun onResume() {
        super.onResume()

        if (notificationsAllowed) {
            // The list is read from the intent again because onCreate keeps it only in a local
            // value.
            val notifications = intent.getParcelableArrayListExtra<NotificationModel>("notifications") ?: arrayListOf()

            if (notifications.size > 1) {
                MainActivity.start(this)
            }

            finish()
        }

    }

}
