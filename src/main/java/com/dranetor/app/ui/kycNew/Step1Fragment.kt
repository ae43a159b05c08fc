/*
 * Sets up the country step. Inside a coroutine it resolves the host, points the country row at the
 * picker and wires the verify button to VerifyButtonListener. If the profile already holds a
 * birth-place country, its name is shown and the button stays disabled until that country's info
 * is fetched into the host. The button is then re-enabled and tinted green. Otherwise the button
 * stays disabled.
 */
package com.dranetor.app.ui.kycNew

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.getStatusBarHeight

class Step1Fragment : CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_verify_identity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<View>(R.id.progress).apply {
            val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
            // Pushes the progress view below the status bar by adding the bar height to its own
            // top margin.
            layoutParams.topMargin =
                layoutParams.topMargin + requireActivity().getStatusBarHeight()
            this.layoutParams = layoutParams
        }

        launchSafe {
            // Walks up the parent fragments for a KycActions host, falling back to the activity or context
            val f: KycActions = run {
                var parent = parentFragment
                while (parent !is KycActions) {
                    parent = parent?.parentFragment
                    // This check differs from the other steps. It falls back as soon as a non-host
                    // parent has no parent of its own, or the chain is null. It then tries the
                    // activity and the context, and with no host at all it throws inside
                    // launchSafe.
                    if (parent !is KycActions && parent?.parentFragment == null) {
                        return@run activity as? KycActions
                            ?: context as? KycActions
                            ?: throw Exception("This fragment requires ${KycActions::class.simpleName}")
                    }
                }
                parent
            }

            // The raw country value is sent to getCountryInfo, while getCountry() gives the object
            // whose name is displayed.
            val country = f.userProfile.profile?.birth_place?.country
            val currentCountry = f.userProfile.profile?.birth_place?.getCountry()

            requireView().findViewById<ConstraintLayout>(R.id.select_country_container)
                .setOnClickListener(SelectCountryListener(f))

            requireView().findViewById<Button>(R.id.verify_button)
                .setOnClickListener(VerifyButtonListener(f))

            if (currentCountry != null) {
                requireView().findViewById<TextView>(R.id.et_country).apply {
                    text = currentCountry.name
                }
                // setOnClickListener above makes a view clickable, so the disabling has to come
                // after it. This keeps VerifyButtonListener, which reads f.country, from running
                // before that value is fetched.
                requireView().findViewById<Button>(R.id.verify_button).isClickable = false

                // The button is enabled only after getCountryInfo returns and its result has been
                // stored in f.country.
                launchSafe {
                    f.country = ElipayApi.globalData.getCountryInfo(country.toString())
                    requireView().findViewById<Button>(R.id.verify_button).apply {
                        isClickable = true
                        backgroundTintList =
                            ColorStateList.valueOf(
                                requireContext().getColorCompat(
                                    R.color.greenyBlue
                                )
                            )
                    }
                }
            } else requireView().findViewById<Button>(R.id.verify_button).apply {
                // With no stored birth-place country there is nothing to look up, so the button
                // stays disabled.
                isClickable = false
            }
        }
    }


}
