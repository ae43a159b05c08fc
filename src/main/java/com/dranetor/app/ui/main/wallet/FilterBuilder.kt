/*
 * Collects filter categories through the addCategory builder block and stores item lists per name
 * with putItems. The class itself never sets isChanged.
 */
package com.dranetor.app.ui.main.wallet

class FilterBuilder {
    val categories = ArrayList<FilterCategory>()
    val itemsByName = HashMap<String, ArrayList<FilterItem>>()
    var isChanged = false

    inline fun addCategory(name: String, title: String, builder: FilterCategory.()->Unit) {
        categories.add(FilterCategory(name, title).apply(builder))
    }

    fun putItems(name: String, items: ArrayList<FilterItem>) {
        itemsByName[name] = items
    }
}
