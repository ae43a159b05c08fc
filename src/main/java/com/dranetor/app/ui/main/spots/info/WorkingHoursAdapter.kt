/*
 * Shows one row per day that has working hours, each with the day's name and its ranges joined by
 * " & ". setWorkingHours turns a day-indexed list into (string resource, hours) pairs, skips empty
 * days and refreshes the whole list. onBindViewHolder then reads the pairs by position.
 */
package com.dranetor.app.ui.main.spots.info

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.stores.WorkingHour
import com.dranetor.app.ui.main.MainViewHolder

class WorkingHoursAdapter : RecyclerView.Adapter<MainViewHolder>() {
    /**
     * Holds only non-empty days, so a row's position need not equal its day index.
     */
    private var workingHourLists: ArrayList<Pair<Int, List<WorkingHour>>> = arrayListOf()
    /**
     * Index 0 is Monday, and setWorkingHours looks names up by the outer list's index, so that
     * list must start on Monday and hold at most seven entries or the lookup throws.
     */
    private val dayNameResIds: List<Int> =
        listOf(
            R.string.monday,
            R.string.tuesday,
            R.string.wednesday,
            R.string.thursday,
            R.string.friday,
            R.string.saturday,
            R.string.sunday
        )

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val view = holder.itemView
        val context = view.context
        val (dayNameResId, workingHourList) = workingHourLists[position]
        view.findViewById<TextView>(R.id.day_label).text = context.getString(dayNameResId)
        // Each range goes through WorkingHourFormatter; two ranges become "09:00-13:00 &
        // 14:00-18:00" when their strings start that way.
        view.findViewById<TextView>(R.id.working_hours).text =
            workingHourList.joinToString(" & ", transform = WorkingHourFormatter)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder =
        MainViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_working_slot, parent, false))

    fun setWorkingHours(workingHours: List<List<WorkingHour>>) {
        this.workingHourLists.clear()
        workingHours.forEachIndexed { day, dayHours ->
            if (dayHours.isNotEmpty()) {
                this.workingHourLists.add(dayNameResIds[day] to dayHours)
            }
        }
        // Notifies a full change because skipped days shift every row position.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = workingHourLists.size
}
