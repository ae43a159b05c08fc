/*
 * Top-level autocomplete response body: the predictions array, parsed by Gson.
 */
package com.dranetor.app.api.google

data class GooglePredictions(
    val predictions: List<GooglePrediction>
)
