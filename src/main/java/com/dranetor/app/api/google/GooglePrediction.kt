/*
 * Gson model of one autocomplete prediction; JSON structured_formatting is read into values.
 */
package com.dranetor.app.api.google

import com.google.gson.annotations.SerializedName

data class GooglePrediction(
    val description: String,
    @SerializedName("structured_formatting")
    val values: GooglePredictionValues,
    val types: List<String>
)
