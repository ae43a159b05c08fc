/*
 * Describes a referred user; only id, activated and purchaseDate are non-null.
 */
package com.dranetor.app.api.loyalty

import java.util.Date

data class RefferalUser(
    val id: Int,
    val first_name: String?,
    val last_name: String?,
    val email: String?,
    val claimed: String?,
    val currencyId: Int?,
    val activated: Boolean,
    val purchaseDate: Date
)
