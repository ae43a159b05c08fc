/*
 * Parcelable API error body, classified into a type by its code.
 */
package com.dranetor.app.api.error

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ErrorResponse(
    val errors: List<Error>?,
    val code: String?,
    val message: String?,
    val error: String?,
) : Parcelable{
    /**
     * Derived from code on every read; it has no backing field and is not parcelled.
     */
    val type: ApiErrorType
        get() = ApiErrorType.forCode(code)
}
