/*
 * Drives the settings RecyclerView: initSettings builds five SettingCategory groups of SettingItem
 * rows and flattens them into one list of headers, each followed by its visible items.
 * getItemViewType maps each entry to a view type (0 header, 1 text, 2 toggle, 3 button),
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it by calling the
 * item's title, icon, value and action lambdas. Toggle rows take their checked state from the
 * value string and call the item's action through ToggleCheckListener. The notification toggles
 * update the server in coroutines on the main dispatcher and then change notificationPreferences
 * or profile in place. The list stays empty until initSettings runs, and initSettings does not
 * notify the adapter itself.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.api.messaging.NotificationPreference
import com.dranetor.app.api.profile.KycStatusResponse
import com.dranetor.app.api.profile.UserProfile
import com.dranetor.app.ui.FingerprintSetDialog
import com.dranetor.app.ui.main.MainViewHolder
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.KycTier
import com.dranetor.app.util.dp
import com.dranetor.app.util.launchSettingsAction
import com.dranetor.app.util.statusID
import com.dranetor.app.util.settingsImage
import com.dranetor.app.util.settingsTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.HttpException
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.ArrayList

class SettingsAdapter(
	val context: Context,
	fragment: SettingsFragment
) : RecyclerView.Adapter<MainViewHolder>(), CoroutineScope {

    /**
     * Coroutines launched by the notification toggles run on the main thread, so their list
     * changes and Toasts happen there; this context has no Job, so those coroutines have no
     * parent.
     */
    override val coroutineContext = Dispatchers.Main

    /**
     * Mixed SettingCategory headers and SettingItem rows in display order, replaced as a whole by
     * initSettings.
     */
    private var items : List<Any> = emptyList()

    /**
     * Held weakly so the adapter does not keep the fragment alive; once it is cleared, enabling
     * fingerprint shows no dialog.
     */
    private val fragmentRef = WeakReference(fragment)

    /**
     * The KYC row's title, icon and value lambdas read this when a row is bound, but its action is
     * read only once, inside initSettings.
     */
    var kycStatus: KycStatusResponse? = null
    var profile: UserProfile? = null
    /**
     * Channel 1 backs the push notifications toggle and channel 2 the status e-mails toggle;
     * toggling removes the entry and appends its replacement, so the list order can change.
     */
    var notificationPreferences: ArrayList<NotificationPreference> = ArrayList()

    fun initSettings() {

        // First row shows KYC status; with a null kycStatus it has an empty title, a transparent
        // icon and no action.
        val accountSettings = listOf(
            SettingItem(
                title = { context -> kycStatus?.settingsTitle(context) ?: "" },
                icon = { kycStatus?.settingsImage ?: R.drawable.transparent },
                value = {
                    when (kycStatus?.statusID()) {
                        // Both tier 2 variants show the rank 2 text and all three tier 1 variants
                        // the rank 1 text; any other tier or a null status shows an empty value.
                        KycTier.TIER2, KycTier.TIER2LIMIT -> context.getString(R.string.rank_2_lower_case)
                        KycTier.TIER1, KycTier.TIER1DEPOSIT, KycTier.TIER1PURCHASED -> context.getString(R.string.rank_1_lower_case)
                        else -> ""
                    }
                                       },
                action = kycStatus?.launchSettingsAction()
            ),
            SettingItem(
                title = LanguageLabel,
                value = CurrentLanguageValue,
                action = LanguageAction
            ),
            SettingItem(
                title = EmailLabel,
                value = AppLockValue
            )
        )

        // The fingerprint row is dropped when the list is built unless the SDK is at least 23 and
        // the device reports fingerprint hardware.
        val securityItems = listOf(
            SettingItem(
                title = ChangePasswordLabel,
                action = ChangePasswordAction
            ),
            SettingItem(
                title = TouchIdLabel,
                value = FingerprintEnabledLabel,
                displayType = DisplayType.TOGGLE,
                action = {
                    if (AppPrefs.fingerprintEnabled) {
                        // Disabling takes effect at once; enabling is left to FingerprintSetDialog
                        // instead of setting the preference here.
                        AppPrefs.fingerprintEnabled = false
                    } else {
                        // If the fragment is gone, nothing is shown.
                        fragmentRef.get()?.let { fragment ->
                            FingerprintSetDialog().show(fragment.childFragmentManager, "fingerprint")
                        }
                    }
                },
                show = {
                    Build.VERSION.SDK_INT >= 23 && context.packageManager.hasSystemFeature(
                        PackageManager.FEATURE_FINGERPRINT)
                }
            )
        )

        val notificationItems = listOf(
            SettingItem(
                title = PushNotificationsLabel,
                value = { notificationPreferences.find { it.channel == 1 }?.enabled.toString() },
                displayType = DisplayType.TOGGLE,
                action = { context ->
                    launch {
                        // Any failure, including a missing preference, ends in the catch block
                        // below.
                        try {
                            // Throws NoSuchElementException when no channel 1 preference has been
                            // loaded.
                            val preference = notificationPreferences.first { it.channel == 1 }
                            // Sends the negated state as a string: an enabled preference sends
                            // "enabled" to "false".
                            val updated = ElipayApi.messaging.editNotificationChannel(preference.id, mapOf("enabled" to (!preference.enabled).toString()))
                            notificationPreferences.remove(preference)
                            // If the server returns null, a local copy with the flag flipped is
                            // stored instead, so the value lambda reports the new state either
                            // way.
                            notificationPreferences.add(updated ?: preference.copy(enabled = !preference.enabled))
                        } catch (e: Exception) {
                            Timber.e(e)
                            Toast.makeText(context, "Failed updating notification preferences", Toast.LENGTH_LONG).show()
                            // Rebinding resets the switch from the unchanged preference, undoing
                            // the user's flip; success skips this because the switch already shows
                            // the new state.
                            notifyDataSetChanged()
                        }
                    }
                }
            ),
            SettingItem(
                title = StatusEmailsLabel,
                value = { notificationPreferences.find { it.channel == 2 }?.enabled.toString() },
                displayType = DisplayType.TOGGLE,
                action = { context ->
                    launch {
                        // Same flow as push notifications, applied to the channel 2 preference.
                        try {
                            val preference =
                                notificationPreferences.first { it.channel == 2 }
                            val updated = ElipayApi.messaging.editNotificationChannel(
                                preference.id,
                                mapOf("enabled" to (!preference.enabled).toString())
                            )
                            notificationPreferences.remove(preference)
                            // Falls back to a locally flipped copy when the server returns null.
                            notificationPreferences.add(updated ?: preference.copy(enabled = !preference.enabled))
                        } catch (e: Exception) {
                            Timber.e(e)
                            Toast.makeText(
                                context,
                                "Failed updating e-mail preferences",
                                Toast.LENGTH_LONG
                            ).show()
                            // Rebinds so the switch returns to the stored, unchanged state.
                            notifyDataSetChanged()
                        }
                    }
                }
            ),
            SettingItem(
                title = EmailNotificationLabel,
                value = { profile?.newsletter.toString() },
                displayType = DisplayType.TOGGLE,
                action = { context ->
                    launch {
                        try {
                            // A null profile counts as false, so the server is asked to turn the
                            // newsletter on.
                            val old = profile?.newsletter ?: false
                            ElipayApi.profile.updateServices(newsletter = !old)
                            // Changed locally only after the call succeeds; with a null profile
                            // nothing is stored, the value reads "null" and the switch binds
                            // unchecked.
                            profile?.newsletter = !(profile?.newsletter ?: false)
                        } catch (e: Exception) {
                            // Only HTTP errors produce a toast, showing the server's error
                            // message; other exceptions only cause the rebind.
                            if (e is HttpException) {
                                val error = e.errorResponse()
                                Toast.makeText(context, error?.message, Toast.LENGTH_LONG).show()
                            }
                            // Resets the switch to the stored newsletter value.
                            notifyDataSetChanged()
                        }
                    }
                }
            )
        )

        // The support row's value and mail address both come from the support_mail resource, read
        // through the adapter's context.
        val helpItems = listOf(
            SettingItem(
                title = HowToLabel,
                action = OpenHowToAction
            ),
            SettingItem(
                title = FaqsLabel,
                action = OpenFaqsAction
            ),
            SettingItem(
                title = SupportLabel,
                value = { context.getString(R.string.support_mail) },
                action = {
                    val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(
                        "mailto:" + context.getString(R.string.support_mail)))
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.support_mail)))
                    if (emailIntent.resolveActivity(it.packageManager) != null) {
                        // Starts the mail app only when some activity resolves the mailto intent;
                        // otherwise the tap does nothing.
                        it.startActivity(emailIntent)
                    }
                }
            )
        )

        // Logout uses the BUTTON display type, so it binds to the settings_button layout.
        val aboutItems = listOf(
            SettingItem(
                title = LegalNoticeLabel,
                action = OpenLegalNoticeAction
            ),
            SettingItem(
                title = LogoutLabel,
                displayType = DisplayType.BUTTON,
                action = LogoutAction
            )
        )

        // Category order here is display order; titles are string resource ids applied with
        // setText at bind time.
        val allSettings = listOf(
            SettingCategory(R.string.account, accountSettings),
            SettingCategory(R.string.security, securityItems),
            SettingCategory(R.string.notifications, notificationItems),
            SettingCategory(R.string.help, helpItems),
            SettingCategory(R.string.about_us, aboutItems)
        )

        // Each category becomes its header followed by the items whose show lambda returns true;
        // without fingerprint hardware, security holds its header and only change password.
        items = allSettings.flatMap {
            listOf(it) + it.settings.filter { s -> s.show(context) }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Anything that is not a SettingCategory is cast to SettingItem, so items may hold only those
     * two types.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = items[position]) {
            is SettingCategory -> 0
            else -> when ((item as SettingItem).displayType) {
                // These numbers must match the cases in onBindViewHolder and onCreateViewHolder.
                DisplayType.TEXT -> 1
                DisplayType.TOGGLE -> 2
                DisplayType.BUTTON -> 3
            }
        }
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val itemView = holder.itemView
        val context = itemView.context

        // Only the last row gets 42dp of bottom padding; other rows are reset to 0 because
        // recycled views keep their old padding.
        if (position == items.size - 1) {
            itemView.setPadding(0, 0, 0, 42f.dp)
        } else {
            itemView.setPadding(0, 0, 0, 0)
        }

        when (holder.itemViewType) {
            0 -> {
                // title is a resource id, so setText resolves it against the view's resources.
                val item = items[position] as SettingCategory
                (itemView as TextView).setText(item.title)
            }
            1 -> {
                val item = items[position] as SettingItem

                // Both branches set visibility and padding so a recycled row never keeps the
                // previous item's icon or its 30dp indent.
                if (item.icon != null) {
                    itemView.findViewById<ImageView>(R.id.setting_icon).apply {
                        setImageResource(item.icon.invoke(context))
                        visibility = View.VISIBLE
                    }
                    itemView.findViewById<TextView>(R.id.setting_name).setPadding(30f.dp, 0, 0, 0)
                } else {
                    itemView.findViewById<ImageView>(R.id.setting_icon).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.setting_name).setPadding(0, 0, 0, 0)
                }

                // Clickable rows get an arrow and 30dp of right padding on the value; rows without
                // an action get NoOpClickListener, which replaces any earlier listener.
                if (item.action != null) {
                    itemView.setOnClickListener(ItemClickListener(item, context))
                    itemView.findViewById<TextView>(R.id.setting_value)
                        .setPadding(0,0, 30f.dp, 0)
                    itemView.findViewById<ImageView>(R.id.setting_arrow).visibility =
                        View.VISIBLE
                } else {
                    itemView.setOnClickListener(NoOpClickListener)
                    itemView.findViewById<TextView>(R.id.setting_value).setPadding(0, 0, 0, 0)
                    itemView.findViewById<ImageView>(R.id.setting_arrow).visibility = View.GONE
                }

                itemView.findViewById<TextView>(R.id.setting_name).text = item.title(context)
                // Rows without a value lambda show an empty value.
                itemView.findViewById<TextView>(R.id.setting_value).text = item.value?.invoke(context) ?: ""
            }
            2 -> {
                val item = items[position] as SettingItem
                // Toggle rows handle icons the same way as text rows.
                if (item.icon != null) {
                    itemView.findViewById<ImageView>(R.id.toggle_icon).apply {
                        setImageResource(item.icon.invoke(context))
                        visibility = View.VISIBLE
                    }
                    itemView.findViewById<TextView>(R.id.toggle_name).setPadding(30f.dp, 0, 0, 0)
                } else {
                    itemView.findViewById<ImageView>(R.id.toggle_icon).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.toggle_name).setPadding(0, 0, 0, 0)
                }

                itemView.findViewById<TextView>(R.id.toggle_name).text = item.title(context)
                itemView.findViewById<SwitchCompat>(R.id.setting_toggle).apply {
                    // The listener is removed before isChecked is set; otherwise binding a
                    // recycled switch would fire the previous row's listener and run its action.
                    setOnCheckedChangeListener(null)
                    // Checked only when the value is exactly "true"; "false", "null" or a missing
                    // value leave it unchecked.
                    isChecked = (item.value?.invoke(context) == "true")
                    setOnCheckedChangeListener(ToggleCheckListener(item, context))
                }
            }
            3 -> {
                val item = items[position] as SettingItem
                // Button rows show only the title, and clicking runs the action through
                // ButtonClickListener.
                itemView.findViewById<TextView>(R.id.setting_button).apply {
                   text = item.title(context)
                   setOnClickListener(ButtonClickListener(item, context))
                }
            }
        }
    }

    /**
     * View type 3, and any unknown type, falls through to the button layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            0 -> SettingTitleHolder(inflater.inflate(R.layout.settings_title, parent, false))
            1 -> SettingItemHolder(inflater.inflate(R.layout.settings_item, parent, false))
            2 -> SettingToggleHolder(inflater.inflate(R.layout.settings_toggle, parent, false))
            else -> SettingHeaderHolder(inflater.inflate(R.layout.settings_button, parent, false))
        }
    }

    /**
     * These holders add no state; they only separate the four layouts.
     */
    class SettingTitleHolder(itemView: View): MainViewHolder(itemView)
    class SettingItemHolder(itemView: View): MainViewHolder(itemView)
    class SettingToggleHolder(itemView: View): MainViewHolder(itemView)
    class SettingHeaderHolder(itemView: View): MainViewHolder(itemView)

}
