/*
 * Robolectric tests drive the stores tab of MainActivity against TestBackend, asserting only on
 * the text and visibility the screens show. Each test starts from a fresh login, builds the
 * activity on the stores tab and calls shown first to wait until the list has loaded and bound its
 * rows. The search bar, the filter's country row and a store row each start another activity
 * instead of acting in place. The test catches that intent with shadowOf(...).nextStartedActivity
 * and builds the activity from it. Where the activity returns a result, the test hands it back to
 * main with receiveResult.
 */
package com.dranetor.app.ui.stores

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.stores.Source
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.main.spots.CountryPickerActivity
import com.dranetor.app.ui.main.spots.SpotSearchOverlayActivity
import com.dranetor.app.ui.main.spots.info.SpotInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    @Before
    fun setUp() {
        // Dropping the token and the cache before logging in makes every test read the stores from
        // the backend, not from what GlobalStorage kept from the previous test.
        GlobalStorage.token = null
        GlobalStorage.clearCache()
        TestBackend.login()
    }

    /**
     * The "fragment" extra selects the stores tab, and setup() runs the activity through create,
     * start and resume so the list fragment is attached before the test looks at it.
     */
    private fun storesTab(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("fragment", R.id.nav_stores)).setup().get()

    /**
     * This is the fragment hosted inside main_view. openFilter looks for the filter dialog among
     * its child fragments, and the location test casts it to SpotListFragment.
     */
    private fun spotList(main: MainActivity): Fragment =
        main.supportFragmentManager.findFragmentById(R.id.main_view)!!.childFragmentManager.fragments.first()

    /** The store names the list shows once the page has loaded. */
    private fun shown(main: Activity, count: Int): List<String> {
        val list = main.findViewById<RecyclerView>(R.id.store_list)
        fun names() = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.store_name)?.text?.toString() }
        // Robolectric draws no frames, so each poll measures the list and lays it out at 1000x3000
        // to make it create and bind children. It stops once the list is visible with exactly
        // count names, so shown(main, 1) after a search waits until the other rows are gone.
        TestBackend.await { list.measure(0, 0); list.layout(0, 0, 1000, 3000); list.visibility == View.VISIBLE && names().size == count }
        list.measure(0, 0); list.layout(0, 0, 1000, 3000) // binds what the last answers changed
        return names()
    }

    private fun row(main: Activity, name: String): View {
        val list = main.findViewById<RecyclerView>(R.id.store_list)
        // This looks only at children that are currently laid out, so it needs a preceding shown
        // call. first throws NoSuchElementException when no row has that exact name.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.store_name).text == name }
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given text,
     * or null if none matches.
     */
    private fun withText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { withText(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    @Test
    fun listsStoresByFranchiseWithoutALocationFix() {
        val main = storesTab()
        assertEquals(listOf("Coffee Corner Center", "Book Nook Old Town", "Sol Travel Madrid"), shown(main, 3))
        assertEquals("Total spots: 3", main.findViewById<TextView>(R.id.total_count).text.toString())
        // Without a fix the city stands in for the distance; the online shop says so and has no open dot.
        assertEquals("Ljubljana", row(main, "Coffee Corner Center").findViewById<TextView>(R.id.store_subtitle).text.toString())
        val online = row(main, "Sol Travel Madrid")
        assertEquals("Online stores", online.findViewById<TextView>(R.id.store_subtitle).text.toString())
        assertEquals(View.GONE, online.findViewById<View>(R.id.store_open_indicator).visibility)
    }

    @Test
    fun searchesFromThreeCharactersAndClears() {
        val main = storesTab()
        shown(main, 3)
        // Clicking the bar types nothing; it starts SpotSearchOverlayActivity, which the test then
        // builds from the same intent.
        main.findViewById<EditText>(R.id.search_bar).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(SpotSearchOverlayActivity::class.java.name, started.component!!.className)
        val search = Robolectric.buildActivity(SpotSearchOverlayActivity::class.java, started).setup().get()
        val results = search.findViewById<RecyclerView>(R.id.rv_search_result)
        search.findViewById<EditText>(R.id.search_bar).setText("co")
        // await with a condition that is already true only lets pending work run. The zero count
        // that follows shows that a two-character query asks for nothing.
        TestBackend.await { true }
        assertEquals(0, results.adapter!!.itemCount)
        search.findViewById<EditText>(R.id.search_bar).setText("cof")
        TestBackend.await { results.adapter!!.itemCount == 1 }
        results.measure(0, 0); results.layout(0, 0, 1000, 1000)
        results.getChildAt(0).performClick()
        assertTrue(search.isFinishing)
        val answer = shadowOf(search)
        assertEquals("Coffee Corner", answer.resultIntent.getStringExtra("query"))
        // Delivering the overlay's result lets main take the chosen query "Coffee Corner" and
        // narrow the list to the one matching store.
        shadowOf(main).receiveResult(started, answer.resultCode, answer.resultIntent)
        assertEquals(listOf("Coffee Corner Center"), shown(main, 1))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.clear_search).visibility)

        // Clearing the search must bring back all three stores and empty the bar.
        main.findViewById<View>(R.id.clear_search).performClick()
        assertEquals(3, shown(main, 3).size)
        assertEquals("", main.findViewById<EditText>(R.id.search_bar).text.toString())
    }

    private fun openFilter(main: MainActivity): View {
        main.findViewById<View>(R.id.btn_filter).performClick()
        lateinit var dialog: DialogFragment
        // This waits until the list fragment holds a child fragment and casts the first one to
        // DialogFragment, so any other fragment placed there first would fail the cast.
        TestBackend.await { spotList(main).childFragmentManager.fragments.firstOrNull()?.let { dialog = it as DialogFragment } != null }
        return dialog.requireView()
    }

    @Test
    fun filtersByCategoryAndOpenNowAndClearsTheFilter() {
        val main = storesTab()
        shown(main, 3)
        var filter = openFilter(main)
        // The category is picked by its visible label; apply then leaves only the Retail store.
        withText(filter, "Retail")!!.performClick()
        filter.findViewById<View>(R.id.apply_button).performClick()
        assertEquals(listOf("Book Nook Old Town"), shown(main, 1))

        // With a filter set, the button clears it.
        main.findViewById<View>(R.id.btn_filter).performClick()
        assertEquals(3, shown(main, 3).size)

        filter = openFilter(main)
        // The "Open now" label shares a parent row with its switch, so the test clicks the first
        // SwitchCompat in that row.
        val openNow = withText(filter, "Open now")!!.parent as ViewGroup
        (0 until openNow.childCount).map { openNow.getChildAt(it) }.first { it is androidx.appcompat.widget.SwitchCompat }.performClick()
        filter.findViewById<View>(R.id.apply_button).performClick()
        assertEquals(listOf("Coffee Corner Center", "Sol Travel Madrid"), shown(main, 2))
    }

    @Test
    fun filtersByCountryPickedFromTheCountryList() {
        val main = storesTab()
        shown(main, 3)
        val filter = openFilter(main)
        (withText(filter, "All countries")!!.parent as View).performClick()
        // Clicking the country row starts CountryPickerActivity while the filter dialog stays open
        // to receive the choice.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(CountryPickerActivity::class.java.name, started.component!!.className)
        val picker = Robolectric.buildActivity(CountryPickerActivity::class.java, started).setup().get()
        val countries = picker.findViewById<RecyclerView>(R.id.country_list)
        // The condition reads as (itemCount ?: 0) > 1, so it also waits while the adapter is still
        // unset.
        TestBackend.await { countries.adapter?.itemCount ?: 0 > 1 }
        countries.measure(0, 0); countries.layout(0, 0, 1000, 3000)
        (0 until countries.childCount).map { countries.getChildAt(it) }.first { it.findViewById<TextView>(R.id.country).text.contains("Spain") }.performClick()
        assertTrue(picker.isFinishing)
        // Main receives the picker's result and the still-open dialog takes Spain from it, so
        // applying leaves only the Madrid store.
        shadowOf(main).receiveResult(started, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        filter.findViewById<View>(R.id.apply_button).performClick()
        assertEquals(listOf("Sol Travel Madrid"), shown(main, 1))
    }

    @Test
    fun showsStoreDetailsWithHoursInTheStoresTimeZone() {
        val saved = TimeZone.getDefault()
        // Kiritimati runs at UTC+14, far from Ljubljana, so hours counted on the phone's clock
        // would give a different number than the store's clock.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))
        try {
            val main = storesTab()
            shown(main, 3)
            row(main, "Coffee Corner Center").findViewById<View>(R.id.group_container).performClick()
            val started = shadowOf(main).nextStartedActivity
            assertEquals(SpotInfoActivity::class.java.name, started.component!!.className)
            val info = Robolectric.buildActivity(SpotInfoActivity::class.java, started).setup().get()
            fun text(id: Int) = info.findViewById<TextView>(id).text.toString()
            assertEquals("Coffee Corner Center", text(R.id.store_title))
            assertEquals("Main Square 1, 1000 Ljubljana", text(R.id.store_location))
            assertEquals("+38611234567", text(R.id.phone_text))
            assertEquals("center@coffee.example", text(R.id.mail_text))
            assertEquals("http://coffee.example", text(R.id.website_text))
            // Open 07-20 in Ljubljana: the hours left count from the store's clock, not the phone's.
            val hour = Calendar.getInstance(TimeZone.getTimeZone("Europe/Ljubljana"))[Calendar.HOUR_OF_DAY]
            // With closing at 20, the label counts 20 minus the current Ljubljana hour, floored at
            // 0; at 15:00 there it reads "closes in 5 h".
            assertEquals("Open, closes in ${maxOf(0, 20 - hour)} h", text(R.id.store_open_label))
            // The location map is a fragment attached in store_location_image, not a plain view.
            assertTrue(info.supportFragmentManager.findFragmentById(R.id.store_location_image) != null)
        } finally {
            // Restoring the default zone keeps the shifted clock from leaking into later tests in
            // the same JVM.
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun withALocationFixAsksForSpotsWithTheirDistance() {
        val main = storesTab()
        shown(main, 3)
        // Play services can't deliver a fix here, so the fix arrives as the location client would hand it over.
        val spots = spotList(main) as com.dranetor.app.ui.main.spots.SpotListFragment
        val fix = android.location.Location("fused").apply { latitude = 46.0511; longitude = 14.4951 }
        // The fix goes both to the fragment and to its adapter, which together carry the location
        // for the next request and for the row subtitles.
        spots.lastLocation = fix
        spots.adapter.userLocation = fix
        // Clearing the search reloads the list, so the new request carries the fix and the rows
        // come back with a distance in place of the city.
        main.findViewById<View>(R.id.clear_search).performClick()
        shown(main, 3)
        assertEquals("0.8 km", row(main, "Coffee Corner Center").findViewById<TextView>(R.id.store_subtitle).text.toString())
    }
}
