package com.dranetor.app.ui.kycNew

import com.dranetor.app.api.globalData.Country
import com.dranetor.app.api.profile.ProfileDocument
import com.dranetor.app.api.profile.UserProfile

/**
 * Host callbacks for the KYC screens. Fragments find an implementation in a parent fragment, the
 * activity or the context.
 */
interface KycActions {
    fun getUserProfile(): UserProfile?
    fun getProfileDocument(): ProfileDocument
    fun getCountry(): Country?
    fun setCountry(country: Country?)
    fun setAddress(address: String?)
    fun setDocumentType(documentType: String?)
    fun goToNextStep()
    fun goToPreviousStep()
    fun navigateToStep(step: Int)
    fun showUnlockDialog()
}
