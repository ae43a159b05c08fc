/*
 * One predefined answer to a loyalty question: a value and enum string.
 */
package com.dranetor.app.api.loyalty

data class LoyaltyQuestionAnswer(val value: String, val enum: String)
