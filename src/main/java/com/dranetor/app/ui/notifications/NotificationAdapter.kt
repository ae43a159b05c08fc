/*
 * Binds NotificationModel items to notification_item rows held in MainViewHolder. Assigning
 * `notifications` replaces the list and redraws every row. The view type is chosen from the list
 * size, not the position. Rows of type 0, used when there are several items, get their title and
 * body font sizes and colours set in code; type 1 keeps the layout's own styling.
 */
package com.dranetor.app.ui.notifications

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.ui.main.MainViewHolder

class NotificationAdapter : RecyclerView.Adapter<MainViewHolder>() {

    /**
     * The setter redraws the whole list, so assign a new list instead of changing the current one
     * in place.
     */
    var notifications: ArrayList<NotificationModel> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val view = holder.itemView
        val notification = notifications[position]

        // view type 0 is used when the list holds more than one notification
        if (getItemViewType(position) == 0) {
            view.findViewById<TextView>(R.id.notification_title).textSize = 20f
            view.findViewById<TextView>(R.id.notification_title).setTextColor(Color.parseColor("#99bbc0"))
            view.findViewById<TextView>(R.id.notification_body).textSize = 22f
            view.findViewById<TextView>(R.id.notification_body).setTextColor(Color.parseColor("#4e7a7f"))
        }

        view.findViewById<TextView>(R.id.notification_title).text = notification.title
        view.findViewById<TextView>(R.id.notification_body).text = notification.notificationBody
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.notification_item, parent, false)
        return MainViewHolder(view)
    }

    override fun getItemCount(): Int {
        return notifications.size
    }


    /**
     * Every row gets the same type: with 3 items all rows are 0, with 1 item the row is 1.
     */
    override fun getItemViewType(position: Int): Int {
        return when (notifications.size > 1) {
            true -> 0
            else -> 1
        }
    }

}
