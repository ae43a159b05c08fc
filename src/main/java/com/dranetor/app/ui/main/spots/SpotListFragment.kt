/*
 * Shows a paged, searchable, filterable list of spots that reloads whenever the search text, the
 * filters or the user's location change. reloadSpots shows placeholders, restyles the filter
 * button and submits a fresh PagedList backed by spotDataSource, whose loads go through fetchPage.
 * fetchPage reads the shared filter lists, searchQuery and lastLocation to choose a location-based
 * spots query or a franchises query, then prepares each result for display. The first location
 * fix, from onResume or the update callback, triggers a reload. Filter and search results come
 * back through onResult and onActivityResult.
 */
package com.dranetor.app.ui.main.spots

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.paging.PagedList
import androidx.paging.PositionalDataSource
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.PaginatedResponse
import com.dranetor.app.api.stores.Franchise
import com.dranetor.app.api.stores.Source
import com.dranetor.app.api.stores.Spot
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.main.spots.info.SpotInfoActivity
import com.dranetor.app.ui.main.wallet.FilterCallback
import com.dranetor.app.ui.main.wallet.FilterDialog
import com.dranetor.app.ui.main.wallet.FilterItem
import com.dranetor.app.util.dp
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.hide
import com.dranetor.app.util.hideSoftKeyboard
import com.dranetor.app.util.show
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import kotlin.math.floor

/**
 * Implements FilterCallback so the FilterDialog shown from the filter button can hand the chosen
 * filters back through onResult.
 */
class SpotListFragment: CoroutineAwareFragment(), FilterCallback {

    override val layoutId: Int? = R.layout.fragment_spot_list
    val adapter = SpotGroupAdapter()
    /**
     * Checked and cleared in onResume. Nothing in this class sets it to true.
     */
    private var reloadOnResume = false
    private lateinit var locationClient: FusedLocationProviderClient
    /**
     * Stays null until the first location arrives. fetchPage uses it to pick between the spots and
     * franchises endpoints, and the listeners use the null-to-non-null change to trigger a single
     * reload.
     */
    var lastLocation: Location? = null
    private var totalCount = 0
    /**
     * These three lists, together with searchQuery, form the filter state that fetchPage sends to
     * the API. An empty selectedOpen means the open-now filter is not applied.
     */
    var selectedCategories = arrayListOf<FilterItem>()
    var selectedCountries = arrayListOf<FilterItem>()
    var selectedOpen= arrayListOf<FilterItem>()

    var searchQuery = ""
    /**
     * Holds results left over from loadInitial that did not fill a whole page. loadRange hands
     * them out only when the requested size matches exactly, and reloadSpots empties the list.
     */
    var spots = listOf<Spot>()

    /**
     * Serves positional pages for the PagedList built in reloadSpots. The initial load also swaps
     * the placeholders for the real list once data arrives.
     */
    private val spotDataSource = object : PositionalDataSource<Spot>() {
        override fun loadInitial(
            params: LoadInitialParams,
            callback: LoadInitialCallback<Spot>
        ) {
            launchSafe {
                val placeholderView = requireView().findViewById<View>(R.id.no_spots)
                placeholderView.visibility = View.GONE

                val response = fetchPage(params.requestedLoadSize, params.requestedStartPosition)
                // Only whole pages go out now; the rest is kept for the next loadRange call
                val results = if (response.results.size <= params.pageSize) {
                    response.results
                } else if (response.results.size < params.requestedLoadSize) {
                    // Example with pageSize 10 and requestedLoadSize 30: if 25 results arrive,
                    // floor(25/10)*10 = 20, so items 0..19 are delivered now and the last 5 are
                    // kept in spots.
                    val spotCount = floor(response.results.size.toFloat() / 10).toInt() * params.pageSize
                    spots = response.results.subList(spotCount, response.results.size)
                    response.results.subList(0, spotCount)
                } else {
                    response.results
                }
                // A reported count below one page is replaced by the number of results actually
                // returned, so the list size the PagedList is told matches the data it was given.
                val count = if (response.count < params.pageSize) response.results.size else response.count
                callback.onResult(results, 0, count)

                val placeholdersView = requireView().findViewById<LinearLayout>(R.id.placeholders)
                // The list is only revealed while the placeholders are still visible. The
                // empty-state view is shown when the first page came back empty.
                if (placeholdersView.visibility == View.VISIBLE) {
                    placeholdersView.hide(false, true)
                    requireView().findViewById<RecyclerView>(R.id.store_list).show(true)
                    requireView().findViewById<View>(R.id.no_spots).visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }

        override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<Spot>) {
            // Reuses the leftovers only when the requested range has exactly their size. Otherwise
            // it fetches from the server at the requested start position.
            if (params.loadSize == spots.size) {
                callback.onResult(spots)
                spots = listOf()
            } else {
                launchSafe {
                    val response = fetchPage(params.loadSize, params.startPosition)
                    callback.onResult(response.results)
                }
            }
        }
    }

    override fun onResume() {
        // Location work only starts once fine-location permission is granted. Otherwise the list
        // keeps using the franchises query.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationClient.lastLocation.addOnSuccessListener { location ->
                if (lastLocation == null && location != null) {

                    val subTitle = requireView().findViewById<TextView>(R.id.subtitle_text)
                    subTitle.text = getString(R.string.near_me)

                    reloadSpots()
                }
                lastLocation = location
                adapter.userLocation = location
            }

            val request = LocationRequest.create().apply {
                // The interval is in milliseconds, so periodic updates are requested roughly every
                // ten seconds while the fragment is resumed. They are removed again in onPause.
                interval = 10000
            }
            locationClient.requestLocationUpdates(request, locationCallback, null)
        }
        if (reloadOnResume) {
            reloadOnResume = false
            reloadSpots()
        }
        super.onResume()
    }

    /**
     * Rebuilds the whole list from position 0 with the current filters. It is called for every
     * change of search, filters, permission result or first location.
     */
    private fun reloadSpots() {
        val placeholdersView = requireView().findViewById<LinearLayout>(R.id.placeholders)
        placeholdersView.show(true)
        requireView().findViewById<RecyclerView>(R.id.store_list).hide(false, true)
        val searchBar = requireView().findViewById<EditText>(R.id.search_bar)
        val filterBtn = requireView().findViewById<Button>(R.id.btn_filter)
        // True when no filter list holds anything. It decides both the button's close icon and its
        // background tint.
        val clearFilter = selectedCategories.isEmpty() && selectedCountries.isEmpty() && selectedOpen.isEmpty()

        // Non-empty search text shrinks the filter button to a 52dp icon-only button and shows the
        // clear-search icon.
        if (searchBar.text.isNotEmpty()) {
            requireView().findViewById<ImageView>(R.id.clear_search).show()
            filterBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(0,  0, R.drawable.ic_filter_icon, 0)
            filterBtn.text = ""

            filterBtn.layoutParams.width = 52.dp
        } else if (clearFilter) {
            requireView().findViewById<ImageView>(R.id.clear_search).hide()
            filterBtn.text = getString(R.string.filter)
            filterBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(0,  0, R.drawable.ic_filter_icon, 0)

            filterBtn.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            requireView().findViewById<ImageView>(R.id.clear_search).hide()
            filterBtn.text = getString(R.string.filter)
            // With active filters, the close icon at the start shows that a tap clears them. The
            // click handler in onViewCreated does the clearing.
            filterBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_close,  0, R.drawable.ic_filter_icon, 0)

            filterBtn.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        if (clearFilter) {
            filterBtn.backgroundTintList = null
        } else {
            filterBtn.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor("#e2f9fd"))
        }

        // Drops leftovers from the previous list so they cannot be served into the new one by
        // loadRange.
        spots = listOf()
        // Pages are 10 items. Both fetching and notifying run on the executor from
        // MainExecutorProvider, and the loads themselves go through launchSafe coroutines.
        val pagedList = PagedList.Builder(spotDataSource, PagedList.Config.Builder().setPageSize(10).build())
            .setNotifyExecutor(MainExecutorProvider.mainExecutor)
            .setFetchExecutor(MainExecutorProvider.mainExecutor)
            .build()
        adapter.submitList(pagedList)
    }

    override fun onPause() {
        locationClient.removeLocationUpdates(locationCallback)
        super.onPause()
    }

    private fun onFiltersChanged() {
        reloadSpots()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        locationClient = LocationServices.getFusedLocationProviderClient(requireContext())
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Request code 1 matches the permission request made in onViewCreated. Updates start only
        // if every requested permission was granted.
        if (requestCode == 1 && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            val request = LocationRequest.create().apply {
                interval = 10000
            }
            locationClient.requestLocationUpdates(request, locationCallback, null)
        }
        // Reloads whatever the outcome. The post runs after the current message queue, when the
        // view is available.
        view?.post {
            reloadSpots()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // A null lastLocation means this is the first fix, so the list reloads. The
            // lastLocation check in onResume follows the same rule.
            if (lastLocation == null) {
                reloadSpots()
            }

            view?.findViewById<TextView>(R.id.subtitle_text)?.let {
                it.text = getString(R.string.near_me)
            }
            lastLocation = locationResult.lastLocation
            adapter.userLocation = locationResult.lastLocation
            // Rebinds every row so that the new user location reaches each visible item.
            adapter.notifyDataSetChanged()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.title_text).apply {
            val statusBarHeight = requireActivity().getStatusBarHeight()
            layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                // Pushes the title below the status bar by adding its height to the existing top
                // margin.
                topMargin += statusBarHeight
            }
        }

        requireView().findViewById<RecyclerView>(R.id.store_list).apply {
            adapter = this@SpotListFragment.adapter
            layoutManager = LinearLayoutManager(this@SpotListFragment.context)
        }

        val searchBar = requireView().findViewById<EditText>(R.id.search_bar)
        searchBar.setOnClickListener {
            // The search bar opens a separate search screen instead of being edited in place. The
            // query comes back through onActivityResult.
            SpotSearchOverlayActivity.start(this, searchBar, searchQuery)
        }

        requireView().findViewById<Button>(R.id.btn_filter).setOnClickListener {
            launchSafe {
                val categories = GlobalStorage.getCategories()

                // The button toggles. With no filters set it opens the dialog, seeded with the
                // current (empty) selections. With any filter set it clears all three lists and
                // reloads.
                if (selectedCountries.isEmpty() && selectedCategories.isEmpty() && selectedOpen.isEmpty()) {
                    FilterDialog.build {
                        isChanged = true
                        addCategory("selectedCategories", getString(R.string.by_category)) {
                            addAll(categories, { it.name }, { it.display_name.toString() })
                            // At most three categories can be selected in the dialog.
                            limit = 3
                        }

                        addCategory("isOpen", "") {
                            addChoice("isOpen", getString(R.string.open_now))
                        }

                        addCategory("country", getString(R.string.by_country)) {
                            addItem("countryList", "")
                        }

                        putItems("isOpen", selectedOpen)
                        putItems("selectedCategories", selectedCategories)
                        putItems("country", selectedCountries)
                    }.show(childFragmentManager, null)
                } else {
                    selectedCountries = arrayListOf()
                    selectedCategories = arrayListOf()
                    selectedOpen = arrayListOf()
                    reloadSpots()
                }
            }
        }

        adapter.sourceClickListener = { source, _ ->
            source?.let {
                SpotInfoActivity.start(this, it)
            }
        }

        // Clearing the search resets the query and the text, reloads, and restores the filter
        // button's text label and natural width.
        requireView().findViewById<ImageView>(R.id.clear_search).setOnClickListener {
            searchQuery = ""
            searchBar.setText(searchQuery)
            reloadSpots()
            requireView().findViewById<ImageView>(R.id.clear_search).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btn_filter).let {
                it.text = getString(R.string.filter)
                it.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }

        // Loads immediately without location. Permission is then requested only when it is denied
        // and no rationale is due.
        reloadSpots()
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
            && !ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
    }

    /**
     * Suspends on the API call and must run while the view exists, since it writes the total-count
     * label through requireView.
     */
    suspend fun fetchPage(loadSize: Int, startPosition: Int): PaginatedResponse<out Spot> {
        val userLocation = lastLocation

        val isOpen = if (selectedOpen.isNotEmpty()) true else null
        val categories = selectedCategories.map { it.value }
        val countries = selectedCountries.map { it.value }
        // With a known location, nearby spots are queried by latitude and longitude. Without one,
        // franchises are listed instead.
        val response: PaginatedResponse<out Spot> = if (userLocation != null) {
            ElipayApi.stores.getSpots(
                startPosition,
                loadSize,
                isOpen = isOpen,
                userLocation.latitude.toString(),
                userLocation.longitude.toString(),
                tags = categories,
                q = searchQuery,
                country = countries
            )
        } else {
            ElipayApi.stores.getFranchises(
                startPosition,
                loadSize,
                tags = categories,
                q = searchQuery,
                isOpen = isOpen,
                country = countries
            )
        }

        // A missing count_all shows as 0 in the total label.
        totalCount = response.count_all ?: 0

        requireView().findViewById<TextView>(R.id.total_count).text = getString(R.string.total_spots, totalCount)
        // Spot results are each mapped as a Source. Franchise results get their categories mapped
        // to sources and a logo set.
        if (userLocation != null) {
            response.results.forEach {
                (it as Source).mapBrandData()
            }
        } else {
            (response.results as ArrayList<Franchise>).forEach {
                it.mapCategoryToSources()
                it.setSourceLogo()
            }
        }
        return response
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a result carrying an intent with request code 8 and result code 9 is applied. The
        // query extra replaces both the search bar text and searchQuery, and a null extra becomes
        // an empty string.
        if (requestCode == 8 && resultCode == 9 && data != null) {
            val extra = data.getStringExtra("query")
            val searchBar = requireView().findViewById<EditText>(R.id.search_bar)
            searchBar.setText(extra)
            searchQuery = extra.orEmpty()
            // Hiding the keyboard is delayed by 100 ms after the text is set.
            searchBar.postDelayed({
                hideSoftKeyboard()
            }, 100)
            reloadSpots()
        }
    }

    override fun onResult(selectedItems: Map<String, ArrayList<FilterItem>>) {
        // Keys match those used when building the dialog. A missing key clears that filter.
        selectedOpen = selectedItems["isOpen"] ?: arrayListOf()
        selectedCategories = selectedItems["selectedCategories"] ?: arrayListOf()
        selectedCountries = selectedItems["country"] ?: arrayListOf()

        onFiltersChanged()
    }
}
