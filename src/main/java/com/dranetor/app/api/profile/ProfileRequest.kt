/*
 * Request body for the PATCH sent by uploadProfile; only country is required.
 */
package com.dranetor.app.api.profile

data class ProfileRequest(val country: String, val permanent_address: ProfileAddress?, val temporary_address: ProfileAddress?, val identity_number: String?)
