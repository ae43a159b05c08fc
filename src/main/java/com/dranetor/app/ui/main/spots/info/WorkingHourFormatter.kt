/*
 * Joins the first five characters of a WorkingHour's from and to strings with a dash; each string
 * needs at least five characters or slice throws.
 */
package com.dranetor.app.ui.main.spots.info

import com.dranetor.app.api.stores.WorkingHour

object WorkingHourFormatter : Function1<WorkingHour, String> {
    override fun invoke(workingHour: WorkingHour): String {
        return workingHour.from.slice(0..4) + "-" + workingHour.to.slice(0..4)
    }
}
