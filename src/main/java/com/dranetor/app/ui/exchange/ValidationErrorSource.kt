package com.dranetor.app.ui.exchange

import com.dranetor.app.api.error.ValidationError

/**
 * Supplies validation errors and card-holder info for card entry.
 */
interface ValidationErrorSource {
    val validationErrors: List<ValidationError>
    /**
     * Pays with the raw card details.
     */
    fun addListener(cardInfo: RawCardInformation)
    /**
     * Tokenizes the card.
     */
    fun setListener(cardInfo: RawCardInformation)
    fun showAddCardHolderInfo(cardInfo: RawCardInformation)
}
