/*
 * Builds one page view for each OnboardingPage entry, with pager position mapped to the index in
 * `values()`. `instantiateItem` inflates the page, fills it in, adds it to the container and
 * returns the view itself as the page key. `isViewFromObject` matches views against that key, and
 * `destroyItem` removes the view again.
 */
package com.dranetor.app.ui.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.dranetor.app.R

class OnboardingPagerAdapter : PagerAdapter() {

    override fun getCount(): Int = OnboardingPage.values().size

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(collection.context)
        // Inflated without attaching so the result is the page itself and not the container; it is
        // added to the container explicitly below.
        val layout = inflater.inflate(R.layout.onboarding_view, collection, false) as ViewGroup
        val model = OnboardingPage.values()[position]

        layout.findViewById<TextView>(R.id.title).setText(model.titleRes)
        layout.findViewById<TextView>(R.id.subtitle).setText(model.subtitleRes)
        layout.findViewById<ImageView>(R.id.image).setImageResource(model.imageRes)

        // Add the newly created View to the ViewPager
        collection.addView(layout)

        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        // Remove the View from the ViewPager
        container.removeView(view as View)
    }

    /**
     * Equality works here because instantiateItem returns the page view itself as the key.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

}
