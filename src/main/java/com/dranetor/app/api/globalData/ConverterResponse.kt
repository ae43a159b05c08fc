/*
 * Holds two price strings returned by a conversion, one including a fee.
 */
package com.dranetor.app.api.globalData

data class ConverterResponse(
    val price: String,
    val price_with_fee: String
)
