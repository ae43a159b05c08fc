package com.dranetor.app.ui.deposit.card

import com.dranetor.app.api.error.ValidationError
import com.dranetor.app.util.anyMatch

internal object CardFieldErrorFilter {
	/**
	 * True when any field named in the error is one of the card form fields.
	 */
	fun isCardFieldError(error: ValidationError): Boolean {
		return error.fields.anyMatch { CardFieldNameFilter.isCardField(it) }
	}
}
