/*
 * Lets the user page through the onboarding screens in a ViewPager with arrow buttons. It counts
 * how far they got, and when they choose to create an account or sign in it logs that count, opens
 * the next screen and marks onboarding finished. The page listener updates `furthestPage` and
 * fades the arrows out at either end.
 */
package com.dranetor.app.ui.onboarding

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import com.dranetor.app.R
import com.dranetor.app.api.Analytics
import com.dranetor.app.ui.BaseActivity
import com.dranetor.app.ui.LoginActivity
import com.dranetor.app.ui.register.GDPRActivity
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.animateFloat

class OnboardingActivity : BaseActivity() {

    /**
     * A 1-based count of the furthest page seen. It starts at 1 because the first page is shown
     * without onPageSelected firing. For example, reaching position 2 sets it to 3, and going back
     * keeps it at 3.
     */
    private var furthestPage = 1

    /**
     * Back closes the whole screen instead of stepping back a page.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding)

        val adapter = OnboardingPagerAdapter()
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter

        // Hidden at the start because position 0 shows first and the listener runs only on later
        // page changes.
        findViewById<ImageView>(R.id.left_pager_button).alpha = 0f

        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            override fun onPageSelected(position: Int) {
                furthestPage = Math.max(furthestPage, position+1)

                // With four pages the last index is 3, and the right arrow fades out there.
                if (position == OnboardingPage.values().size - 1) {
                    findViewById<ImageView>(R.id.right_pager_button).animateFloat("alpha", 300, 0f)
                } else {
                    findViewById<ImageView>(R.id.right_pager_button).animateFloat("alpha", 300, 1f)
                }

                if (position == 0) {
                    findViewById<ImageView>(R.id.left_pager_button).animateFloat("alpha", 300, 0f)
                } else {
                    findViewById<ImageView>(R.id.left_pager_button).animateFloat("alpha", 300, 1f)
                }

            }

        })

        findViewById<ImageView>(R.id.left_pager_button).setOnClickListener {
            // Clamped at 0, so tapping the faded arrow on the first page leaves the pager where it
            // is.
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(Math.max(0, findViewById<ViewPager>(R.id.viewPager).getCurrentItem() - 1), true)
        }

        findViewById<ImageView>(R.id.right_pager_button).setOnClickListener {
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(Math.min(OnboardingPage.values().size - 1, findViewById<ViewPager>(R.id.viewPager).getCurrentItem() + 1), true)
        }

        // Logs the pages seen and the account-create event before opening the GDPR screen. This
        // screen is not finished here.
        findViewById<Button>(R.id.createAccount).setOnClickListener {
            Analytics.logEvent("onboarding_viewed", bundleOf("screen_count" to furthestPage))
            Analytics.logEvent("account_create_clicked")
            GDPRActivity.start(this)
            AppPrefs.setOnboardingFinished(true)
        }

        // Same as create account, but without the account-create event, and it opens the login
        // screen.
        findViewById<Button>(R.id.signIn).setOnClickListener {
            Analytics.logEvent("onboarding_viewed", bundleOf("screen_count" to furthestPage))
            LoginActivity.start(this)
            AppPrefs.setOnboardingFinished(true)
        }

    }

}
