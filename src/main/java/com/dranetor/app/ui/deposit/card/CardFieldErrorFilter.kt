/*
 * Reports whether a validation error names any card field, as judged by CardFieldNameFilter.
 */
package com.dranetor.app.ui.deposit.card

import com.dranetor.app.api.error.ValidationError
import com.dranetor.app.util.contains

internal object CardFieldErrorFilter {
	fun isCardFieldError(error: ValidationError): Boolean {
		return error.fields.contains { CardFieldNameFilter.isCardField(it) }
	}
}
