package com.dranetor.app.ui.exchange

import com.dranetor.app.api.error.ValidationError

/**
 * Supplies validation errors and card-holder info for card entry.
 */
interface ValidationErrorSource {
    fun getValidationErrors(): List<ValidationError>
    fun addListener(cardInfo: RawCardInformation)
    fun setListener(cardInfo: RawCardInformation)
    fun showAddCardHolderInfo(cardInfo: RawCardInformation)
}
