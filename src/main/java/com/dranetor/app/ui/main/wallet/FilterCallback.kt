/*
 * Receives filter results as item lists keyed by name, in the same shape as
 * FilterBuilder.itemsByName.
 */
package com.dranetor.app.ui.main.wallet

interface FilterCallback {
    fun onResult(itemsByName: Map<String, ArrayList<FilterItem>>)
}
