/*
 * Holds structured_formatting text; secondary_text fills country, which may be null.
 */
package com.dranetor.app.api.google

import com.google.gson.annotations.SerializedName

data class GooglePredictionValues(
    @SerializedName("main_text")
    val main_text: String,

    @SerializedName("secondary_text")
    val country: String?
)
