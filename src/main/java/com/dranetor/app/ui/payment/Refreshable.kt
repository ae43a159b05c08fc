/*
 * Declares a single parameterless refresh() callback for an implementer to provide.
 */
package com.dranetor.app.ui.payment

interface Refreshable {
    fun refresh()
}
