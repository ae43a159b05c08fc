/*
 * Keeps the last two characters of a string, or the whole string if it is shorter.
 */
package com.dranetor.app.ui.main.wallet

object ExpiryPartFormatter : Function1<String, String> {
	override fun invoke(part: String): String {
		return part.takeLast(2)
	}
}
