/*
 * A loyalty question: its id, its value and the predefined answers offered.
 */
package com.dranetor.app.api.loyalty

data class LoyaltyQuestionResponse(val id: Int, val value: String, val predefined_answers: List<LoyaltyQuestionAnswer>)
