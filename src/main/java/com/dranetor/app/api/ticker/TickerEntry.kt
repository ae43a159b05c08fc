/*
 * Pairs a creation timestamp with ticker records keyed by string, forming one snapshot.
 */
package com.dranetor.app.api.ticker

import java.util.Date

data class TickerEntry(
    val created: Date,
    val content: Map<String, TickerData>
)
