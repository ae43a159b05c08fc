/*
 * Wraps an Int code as an inline value class; the companion exposes three constants, codes 0, 1
 * and 2, through getters.
 */
package com.dranetor.app.ui.main.wallet

@JvmInline
value class FilterType(val type: Int) {
    companion object {
        val typeAll: FilterType
            get() =
                TYPE_ALL
        val typeIn: FilterType
            get() =
                TYPE_IN
        val typeOut: FilterType
            get() =
                TYPE_OUT

        private val TYPE_ALL = FilterType(0)
        private val TYPE_IN = FilterType(1)
        private val TYPE_OUT = FilterType(2)
    }
}
