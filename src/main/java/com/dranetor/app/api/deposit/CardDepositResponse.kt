/*
 * Card deposit reply: a status string plus ThreeDSecureData held in urls.
 */
package com.dranetor.app.api.deposit

data class CardDepositResponse(
    val status: String,
    val urls: ThreeDSecureData
)
