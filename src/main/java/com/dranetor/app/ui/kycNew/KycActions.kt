/*
 * Declares the host contract that KYC step screens call into. It shares the profile, document and
 * country state and drives moves between steps, upload, completion and errors;
 * Tier1CompleteFragment finds its implementer by walking up its parents.
 */
package com.dranetor.app.ui.kycNew

import com.dranetor.app.api.globalData.Country
import com.dranetor.app.api.profile.ProfileDocument
import com.dranetor.app.api.profile.UserProfile

interface KycActions {
    val userProfile: UserProfile
    val profileDocument: ProfileDocument
    var country: Country
    fun setAddress(address: String?)
    fun setIdNumber(it: String)
    fun getIdNumber(): String
    fun navigateToMain()
    fun uploadData()
    fun markFlowComplete()
    fun showErrorScreen()
    fun goToPreviousStep()
    fun navigateToStep(step: Int)
    fun openCountryPicker()
}
