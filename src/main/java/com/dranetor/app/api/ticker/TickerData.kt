/*
 * Holds one ticker record: a master string plus a map from string keys to Double values.
 */
package com.dranetor.app.api.ticker

data class TickerData(
    val master: String,
    val traders: Map<String, Double>
)
