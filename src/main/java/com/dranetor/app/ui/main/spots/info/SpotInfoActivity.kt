/*
 * Shows a detail screen for one store passed in by Intent, choosing between a physical-store
 * layout and an online-store layout. onCreate reads the store, lets setupStoreInfo or
 * setupOnlineInfo inflate and fill their layout, then fills the views it expects in both layouts:
 * title, logo, category, image, contact buttons and the Viberate link. The store is held in one
 * field and read by every helper and click handler. Dial, mail, website and maps actions each
 * build an Intent from that store.
 */
package com.dranetor.app.ui.main.spots.info

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.stores.Source
import com.dranetor.app.api.stores.StoreCategory
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.util.dp
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.contains
import com.dranetor.app.util.extendUnderStatusBar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.util.Calendar

/**
 * onCreate must assign store before any setup method or click handler reads it.
 */
class SpotInfoActivity : CoroutineAwareActivity() {

    /**
     * Holds the Source read from the "source" extra; lateinit, so reading it before onCreate
     * assigns it throws.
     */
    private lateinit var store: Source

    companion object {

        /**
         * Packs the Source as a Parcelable extra under "source", the key onCreate reads back.
         */
        fun start(fragment: Fragment, source: Source) {
            val intent = Intent(fragment.context, SpotInfoActivity::class.java).apply {
                putExtra("source", source)
            }
            fragment.startActivity(intent)
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but places no call; if no app
     * resolves the Intent, the method returns silently.
     */
    private fun dialPhone() {
        val phoneNumber = store.phone
        val uriPhoneNumber = Uri.fromParts("tel", phoneNumber, null)

        val intent = Intent(Intent.ACTION_DIAL, uriPhoneNumber).takeIf {
            it.resolveActivity(packageManager) != null
        } ?: return

        startActivity(intent)
    }

    /**
     * The check uses store.website, but the opened URL comes from website_text, which onCreate
     * fills with the scheme-prefixed form, so onCreate must have run first.
     */
    private fun openWebsite() {
        val website = store.website
        if (website.isNullOrEmpty())  {
            Toast.makeText(this, "No website found for this store", Toast.LENGTH_SHORT).show()
        } else {
            val websiteTextView = findViewById<TextView>(R.id.website_text)
            val url = Uri.parse(websiteTextView.text.toString())
            startActivity(Intent(Intent.ACTION_VIEW, url))
        }
    }

    /**
     * Inflates the physical-store layout; onCreate looks up shared views only after this call, so
     * the layout must be set here first.
     */
    private fun setupStoreInfo() {
        setContentView(R.layout.activity_store_info)

        //Setup working hours list
        findViewById<RecyclerView>(R.id.working_hour_list).layoutManager =
            LinearLayoutManager(this)
        val workingHoursAdapter = WorkingHoursAdapter()
        workingHoursAdapter.setWorkingHours(store.new_working_hours)
        findViewById<RecyclerView>(R.id.working_hour_list).adapter =
            workingHoursAdapter

        // The website button is hidden when the website is null or empty, so openWebsite is only
        // reachable with a non-empty value.
        if (store.website != null) {
            if (store.website == "") findViewById<LinearLayout>(
                R.id.website_button).visibility = View.GONE

        } else findViewById<LinearLayout>(R.id.website_button).visibility =
            View.GONE

        // source_opened is a nullable Boolean; null falls into the closed branch.
        if (store.source_opened == true) {
            findViewById<ImageView>(R.id.store_open_indicator).imageTintList =
                ColorStateList.valueOf( getColorCompat(R.color.light_sea_green))

            // Using the store's timezone makes the weekday and hour below the store's local time,
            // not the device's.
            val calendar = Calendar.getInstance().also {
                it.timeZone = store.timezone
            }

            // DAY_OF_WEEK starts on Sunday; shift it to a Monday-based index
            val z = (calendar[Calendar.DAY_OF_WEEK] + 5) % 7

            var hoursLeft = 0
            // Monday maps to index 0 and Sunday ((1 + 5) % 7) to 6, so new_working_hours needs
            // seven entries. hoursLeft starts at 0, so intervals already over never give a
            // negative count, and the interval that closes soonest wins.
            for (day in store.new_working_hours[z]) {
                // Reads the first two characters as the hour, so times must have a zero-padded
                // two-digit hour; a value like "9:00" yields "9:" and toInt throws.
                val from = day.from.substring(0..1).toInt()
                val to = day.to.substring(0..1).toInt()

                // An interval that ends past midnight is pushed into the next day: from "22:00" to
                // "02:00" gives finalTo 26, so at 23h the store has 3 hours left.
                val finalTo = if (from > to) to + 24 else to

                val timeLeft = finalTo  - calendar[Calendar.HOUR_OF_DAY]
                if (timeLeft > 0 && (hoursLeft == 0 || timeLeft < hoursLeft)) hoursLeft = timeLeft
            }

            // R.string.open takes hoursLeft as a format argument and may hold markup, hence
            // Html.fromHtml.
            findViewById<TextView>(R.id.store_open_label).text =
                Html.fromHtml(getString(R.string.open, hoursLeft))
        } else {
            findViewById<ImageView>(R.id.store_open_indicator).imageTintList =
                ColorStateList.valueOf(getColorCompat(R.color.dark_peach))
            // A closed store shows only the label; the working-hours loop above is skipped.
            findViewById<TextView>(R.id.store_open_label).setText(R.string.closed)
        }

        // Add google maps
        val locationImageFragment =
            supportFragmentManager.findFragmentById(R.id.store_location_image)
        // The cast throws if store_location_image is missing or is not a SupportMapFragment.
        val mapFragment: SupportMapFragment = locationImageFragment as SupportMapFragment
        mapFragment.getMapAsync(object : OnMapReadyCallback {

            override fun onMapReady(googleMap: GoogleMap) {
                val location = LatLng(store.lat?.toDouble() ?: 0.0, store.lng?.toDouble() ?: 0.0)

                val markerOptions = MarkerOptions().apply {
                    position(location)
                }
                googleMap.addMarker(markerOptions)
                // Zoom level 18 centres the camera tightly on the marker.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 18f))
                // A tap on the map opens the same external maps URL as tapping the address.
                googleMap.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                    override fun onMapClick(latLng: LatLng) {
                        val lat = store.lat ?: "0"
                        val lng = store.lng ?: "0"
                        val placeId = store.place_id ?: ""

                        val url = Uri.parse(buildMapsUrl(lat, lng, placeId))
                        val intent = Intent(Intent.ACTION_VIEW, url).takeIf {
                            it.resolveActivity(packageManager) != null
                        } ?: return

                        startActivity(intent)
                    }
                })
            }

        })

        findViewById<TextView>(R.id.store_location).text =
            HtmlCompat.fromHtml("<u>${store.address}, ${store.postal_code} ${store.city}</u>", HtmlCompat.FROM_HTML_MODE_COMPACT)

        // The label lets return@launchMaps leave only this lambda when no app can handle the URL.
        val launchMaps = launchMaps@{
            val lat = store.lat ?: "0"
            val lng = store.lng ?: "0"
            val placeId = store.place_id ?: ""

            val url = Uri.parse(buildMapsUrl(lat, lng, placeId))
            val intent = Intent(Intent.ACTION_VIEW, url).takeIf {
                it.resolveActivity(packageManager) != null
            } ?: return@launchMaps

            startActivity(intent)

        }

        findViewById<TextView>(R.id.store_location).setOnClickListener {
            launchMaps()
        }


        // This block runs after the open/closed block, so when every day is empty it overwrites
        // the tint and label with the no-hours text, even for a closed store.
        val allHoursEmpty =
            store.new_working_hours.all { it.isEmpty() }
        if (allHoursEmpty) {

            findViewById<LinearLayout>(R.id.opening_hours_button).visibility = View.GONE
            findViewById<ImageView>(R.id.store_open_indicator).imageTintList =
                ColorStateList.valueOf(getColorCompat(R.color.light_sea_green))
            findViewById<TextView>(R.id.store_open_label).text =
                getString(R.string.open_no_working_hours)
        } else {
            // Tapping toggles the hours list; the arrow turns 90 degrees while the list is shown
            // and back to 0 when hidden.
            findViewById<LinearLayout>(R.id.opening_hours_button).setOnClickListener {

                val workingHoursContainer =
                    findViewById<ConstraintLayout>(R.id.working_hour_container)
                if (workingHoursContainer.visibility == View.GONE) {
                    workingHoursContainer.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.opening_hours_arrow).rotation = 90f
                } else {
                    workingHoursContainer.visibility = View.GONE
                    findViewById<ImageView>(R.id.opening_hours_arrow).rotation = 0f
                }
            }
        }


        // spot_info is hidden only when the store has no email, no phone and no working hours at
        // all.
        if (store.email.isNullOrEmpty() && store.phone.isNullOrEmpty()) {
            val allHoursEmpty1 =
                store.new_working_hours.all { it.isEmpty() }

            if (allHoursEmpty1) {
                if (store.phone.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.spot_info).visibility = View.GONE
                }
            }
        }

        // The listener is set even when the button is hidden; a hidden view receives no taps.
        findViewById<LinearLayout>(R.id.website_button).setOnClickListener {
            openWebsite()
        }
    }

    /**
     * Inflates the online-store layout; like setupStoreInfo, it must run before onCreate looks up
     * the shared views.
     */
    private fun setupOnlineInfo() {
        setContentView(R.layout.activity_store_info_online)

        findViewById<AppCompatTextView>(R.id.store_name).text = store.name

        findViewById<ImageView>(R.id.category_icon).clipToOutline = true

        // A store without a logo gets the generic web category icon instead.
        if (!store.logo.isNullOrEmpty()){
            glide.load(store.logo)
                .dontAnimate()
                .into(findViewById<ImageView>(R.id.category_icon))
        }else findViewById<ImageView>(R.id.category_icon).setImageResource(R.drawable.store_category_web)


        findViewById<ConstraintLayout>(R.id.claim_button).setOnClickListener {
            openWebsite()
        }


        // The online info block is hidden only when both email and phone are missing.
        if (store.email.isNullOrEmpty() && store.phone.isNullOrEmpty()) {
                findViewById<TextView>(R.id.spot_info_online).visibility = View.GONE

        }
    }

    /**
     * Builds a maps search URL from the coordinates and place id; an empty placeId leaves
     * query_place_id with no value.
     */
    private fun buildMapsUrl(lat: String, lng: String, placeId: String) =
        "https://www.google.com/maps/search/?api=1&query=$lat,$lng&query_place_id=$placeId"

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to mail apps; when none resolves, nothing
     * happens.
     */
    private fun sendEmail() {
        val mail = store.email
        val uriText = "mailto:$mail"

        val uri = Uri.parse(uriText)
        val email = Intent(Intent.ACTION_SENDTO, uri)

        email.putExtra(Intent.EXTRA_EMAIL, arrayOf(store.email))
        email.putExtra(Intent.EXTRA_SUBJECT, "Question")

        if (email.resolveActivity(packageManager) != null) {
            startActivity(email)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only start puts this extra, so the activity expects to be opened through it.
        store = intent.getParcelableExtra<Source>("source")

        // A source_type of 1 or an "online" tag selects the online layout; every other store gets
        // the physical-store layout.
        if (store.source_type != 1) {
            val hasOnlineTag = store.tags.contains(OnlineTagPredicate)
            if (!hasOnlineTag) {
                setupStoreInfo()
            } else {
                setupOnlineInfo()
            }
        } else {
            setupOnlineInfo()
        }

        // The cast requires statusbar_background's parent to be a CoordinatorLayout in both
        // layouts; its height is set to the status bar height so content can extend under it.
        val statusbar = findViewById<View>(R.id.statusbar_background)
        val statusBarHeight = statusbar.layoutParams as CoordinatorLayout.LayoutParams
        statusBarHeight.height = getStatusBarHeight()
        statusbar.layoutParams = statusBarHeight

        extendUnderStatusBar()

        findViewById<TextView>(R.id.store_title).text = store.name

        findViewById<ImageView>(R.id.store_logo).clipToOutline = true

        if (!store.logo.isNullOrEmpty()) {
            glide.load(store.logo)
                .dontAnimate()
                .into(findViewById<ImageView>(R.id.store_logo))
        } else {
            // Padding is added only for fallback icons, insetting them inside the logo view;
            // loaded logos fill it.
            val padding = 15.dp
            findViewById<ImageView>(R.id.store_logo).setPadding(padding, padding, padding, padding)

            if (store.source_type == 1) {
                glide.load(R.drawable.store_category_web)
                    .dontAnimate()
                    .into(findViewById<ImageView>(R.id.store_logo))
            } else {
                val hasOnlineTag = store.tags.contains(OnlineTagPredicateAlt)
                if (!hasOnlineTag) {
                    // A missing main category falls back to a transparent drawable.
                    glide.load(store.mainCategory?.getIcon() ?: R.drawable.transparent)
                        .dontAnimate()
                        .into(findViewById<ImageView>(R.id.store_logo))
                } else {
                    glide.load(R.drawable.store_category_web)
                        .dontAnimate()
                        .into(findViewById<ImageView>(R.id.store_logo))
                }
            }
        }

        // Shows the first visible tag other than "online" and "accepts_goc"; when none matches,
        // the title gets null text.
        findViewById<TextView>(R.id.category_title).text = store.tags.firstOrNull {
            it.visible && it.name != "online" && it.name != "accepts_goc"
        }?.display_name

        // Only the first image is shown; with no images the view is left as inflated.
        store.images.firstOrNull()?.let {
            glide.load(it.image)
                .fitCenter()
                .into(findViewById<ImageView>(R.id.store_image))
        }

        findViewById<ImageView>(R.id.close).setOnClickListener {
            onBackPressed()
        }
        // The contains check guards first below, which would throw if no "viberate_tonight" tag
        // existed.
        val hasViberateTag = store.tags.contains(ViberateTagPredicate)
        if (hasViberateTag) {
            findViewById<ConstraintLayout>(R.id.viberate_button).visibility =
                View.VISIBLE

            // A missing additional_info map or vib_id key gives an empty id, so the link ends
            // right after the slash.
            val vibId = store.tags.first { it.name == "viberate_tonight" }.additional_info?.get("vib_id") ?: ""
            findViewById<ConstraintLayout>(R.id.viberate_button).setOnClickListener {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://tonight.page.link/$vibId")
                    )
                )
            }

        } else findViewById<ConstraintLayout>(R.id.viberate_button).visibility =
            View.GONE

        var url = store.website

        if (store.website != null) {
            if (!(store.website!!.startsWith("http"))) {
                url = "http://" + store.website
            }
        }

        findViewById<TextView>(R.id.website_text).text = url

        // Contact buttons are hidden when their value is null or empty, so dialPhone and sendEmail
        // only run with a value present.
        if (store.phone.isNullOrEmpty()) findViewById<LinearLayout>(
            R.id.phone_button).visibility = View.GONE
        else {
            findViewById<TextView>(R.id.phone_text).text = store.phone

            findViewById<LinearLayout>(R.id.phone_button).setOnClickListener {
                dialPhone()
            }
        }

        if (store.email.isNullOrEmpty()) findViewById<LinearLayout>(
            R.id.mail_button).visibility = View.GONE
        else {
            findViewById<TextView>(R.id.mail_text).text = store.email

            findViewById<LinearLayout>(R.id.mail_button).setOnClickListener {
                sendEmail()
            }
        }

        // Replacing the layout params' behavior requires image_container's parent to be a
        // CoordinatorLayout.
        findViewById<FrameLayout>(R.id.image_container).also {
            val layoutParams = it.layoutParams as CoordinatorLayout.LayoutParams
            layoutParams.behavior = CollapsingViewBehavior()
            it.layoutParams = layoutParams
        }
    }

    /**
     * Matches a tag named exactly "online"; onCreate passes it to store.tags.contains to choose
     * the layout.
     */
    private object OnlineTagPredicate : (StoreCategory) -> Boolean {
        override fun invoke(p1: StoreCategory): Boolean {
            return p1.name == "online"
        }
    }

    /**
     * Matches a tag named exactly "online"; onCreate uses it to pick the web icon for logo-less
     * stores.
     */
    private object OnlineTagPredicateAlt : (StoreCategory) -> Boolean {
        override fun invoke(p1: StoreCategory): Boolean {
            return p1.name == "online"
        }
    }

    /**
     * Matches the "viberate_tonight" tag that decides whether the Viberate button is shown.
     */
    private object ViberateTagPredicate : (StoreCategory) -> Boolean {
        override fun invoke(p1: StoreCategory): Boolean {
            return p1.name == "viberate_tonight"
        }
    }
}
