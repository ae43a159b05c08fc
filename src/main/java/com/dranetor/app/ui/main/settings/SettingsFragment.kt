/*
 * Hosts the settings list: onViewCreated builds a SettingsAdapter and fills it from the fragment
 * arguments, then every resume refetches KYC status, profile and notification channels in
 * launchSafe and rebuilds the rows. On pause it hands the same three values to
 * MainActivity.saveState under the keys populateAdapter reads, and stops the local messageReceived
 * receiver, which while resumed rebuilds rows from the adapter's current state. As ErrorCallback
 * it redraws after failures and, in onMessage, stores the password encrypted after a biometric
 * prompt.
 */
package com.dranetor.app.ui.main.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.biometric.BiometricPrompt
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.profile.UserProfile
import com.dranetor.app.ui.BiometricCipherHelper
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.ErrorCallback
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.PrefsStore
import com.dranetor.app.util.hideSoftKeyboard
import com.dranetor.app.util.registerLocalReceiver
import com.dranetor.app.util.unregisterLocalReceiver

class SettingsFragment : CoroutineAwareFragment(), ErrorCallback {
    override val layoutId = R.layout.fragment_settings

    /**
     * Assigned in onViewCreated; onPause, the receiver and the callbacks read it, so they must not
     * run before the view exists.
     */
    lateinit var adapter: SettingsAdapter

    private fun populateAdapter() {
        val bundle = arguments

        // With no arguments this gives a null KYC status, newsletter false and an empty preference
        // list.
        adapter.kycStatus = bundle?.getParcelable("kycStatus")
        adapter.profile = UserProfile(newsletter = bundle?.getBoolean("newsletter") ?: false)
        adapter.notificationPreferences =
            bundle?.getParcelableArrayList("notificationPreferences") ?: arrayListOf()

        // initSettings must run before notifyDataSetChanged so the rows reflect the fields just
        // set.
        adapter.initSettings()
        adapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()

        // Hand the current settings state to the activity so it can be restored later
        (context as? MainActivity)?.saveState(
            id = R.id.nav_settings, cache = bundleOf(
                "kycStatus" to adapter.kycStatus,
                "newsletter" to (adapter.profile?.newsletter ?: false)
            ).apply { putParcelableArrayList("notificationPreferences", adapter.notificationPreferences) }
        )

        // Pairs with the registration in onResume, so the receiver fires only while resumed.
        unregisterLocalReceiver(refreshReceiver)
    }

    override fun onResume() {
        super.onResume()

        hideSoftKeyboard()
        registerLocalReceiver("com.dranetor.app.messageReceived", refreshReceiver)
        launchSafe {
            GlobalStorage.clear("kycStatus")
            adapter.kycStatus = GlobalStorage.getKycStatus()
            adapter.profile = ElipayApi.profile.getProfile()
            // A null channel list becomes empty, so onPause always has a list to save.
            adapter.notificationPreferences = ElipayApi.messaging.notificationChannelList() ?: arrayListOf()

            adapter.initSettings()
            adapter.notifyDataSetChanged()
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        adapter = SettingsAdapter(requireContext(), this)

        requireView().findViewById<RecyclerView>(R.id.settings_list).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.settings_list).layoutManager =
            LinearLayoutManager(context)

        populateAdapter()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Fetches nothing; it only rebuilds rows from the values the adapter already holds.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            adapter.initSettings()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Any failure, including the null one from a cancelled prompt, redraws the rows 100 ms later;
     * with no view, nothing is posted.
     */
    override fun onFailure(throwable: Throwable?) {
        view?.postDelayed({ adapter.notifyDataSetChanged() }, 100)
    }

    override fun onMessage(password: String) {
        val helper = BiometricCipherHelper(requireActivity())
        // On success the encrypted password is saved under "password" before fingerprintEnabled is
        // set, then the list is redrawn so rows pick up the new flag.
        helper.successCallback = {
            PrefsStore.putString(requireContext(), "password", helper.encrypt(requireContext(), password))
            AppPrefs.fingerprintEnabled = true

            view?.postDelayed({ adapter.notifyDataSetChanged() }, 100)
        }

        // Other error codes leave the list untouched.
        helper.errorCallback = { errorCode, _ ->
            // Dismissing the prompt via its negative button refreshes the list
            if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                onFailure(null)
            }
        }

        // The negative button set here is what reports ERROR_NEGATIVE_BUTTON to errorCallback.
        helper.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.confirm_biometrics))
                .setNegativeButtonText(getString(R.string.cancel))
                .build()
        )
    }
}
