/*
 * Holds one purchase count as an Int and three totals as strings.
 */
package com.dranetor.app.api.loyalty

data class LoyaltyStatus(
    val total_number_of_purchases:Int, val total_number_claimed_ELIS:String,
    val current_number_of_ELIS:String, val total_amount_of_purchases:String
    )
