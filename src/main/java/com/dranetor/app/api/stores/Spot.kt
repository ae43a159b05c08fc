/*
 * Shared view of a place: name, logo, coordinates and its stores.
 */
package com.dranetor.app.api.stores

interface Spot {
    val name: String?
    val logo: String?
    val lat: String?
    val lng: String?
    val id: String
    val sources: List<Source>
    val mainCategory: StoreCategory?
}
