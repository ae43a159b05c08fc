/*
 * Kinds of place search, each with a label; COUNTRY and REGIONS share one.
 */
package com.dranetor.app.ui.kyc

enum class PlaceSearchType(
    val label: String
) {
    CITIES("(cities)"), // Cities
    COUNTRY("(regions)"),  // Country
    REGIONS("(regions)"),  // Regions
    ADDRESS("address") // Address
}
