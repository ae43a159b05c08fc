/*
 * Matches a field name exactly and case-sensitively against five card-entry field names.
 */
package com.dranetor.app.ui.deposit.card

internal object CardFieldNameFilter {
	fun isCardField(field: String): Boolean {
		return field in listOf(
			"CardNumber",
			"CardExpDate",
			"CardSecurityCode",
			"CardHolderFirstName",
			"CardHolderLastName"
		)
	}
}
