/*
 * Shows loyalty question answers as rows and tracks at most one chosen row by its index.
 * setAnswers replaces the list and clears the choice. Tapping a row stores that row's position and
 * redraws every row, so only the chosen row shows its checkbox. It then calls onItemSelected, and
 * the owner can read selectedAnswer.
 */
package com.dranetor.app.ui.loyalty.answer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.loyalty.LoyaltyQuestionAnswer
import com.dranetor.app.ui.main.MainViewHolder

class AnswerAdapter(): RecyclerView.Adapter<MainViewHolder>() {
    var onItemSelected: (() -> Unit)? = null

    private var answers = listOf<LoyaltyQuestionAnswer>()
    /**
     * -1 means nothing is chosen; any other value is an index into answers, and it is reset
     * whenever the list is replaced.
     */
    private var selectedPosition = -1

    val selectedAnswer: LoyaltyQuestionAnswer?
        get() = if (selectedPosition < 0) null else answers[selectedPosition]

    private fun updateSelection(position: Int) {
        selectedPosition = position
        // All rows are redrawn because the previously checked row must also hide its checkbox.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val answer = answers[position]

        holder.itemView.findViewById<TextView>(R.id.answer_text).text = answer.value

        if (selectedPosition == position) {
            holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            // The position is read when the tap happens rather than captured at bind time, since
            // the holder may have moved since it was bound.
            updateSelection(holder.adapterPosition)
            onItemSelected?.invoke()
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int,
    ): MainViewHolder {
        val cell = MainViewHolder(
            LayoutInflater.from(
                parent.context,
            ).inflate(R.layout.loyalty_answer_item, parent, false),
        )
        return cell
    }

    override fun getItemCount(): Int {
        return answers.size
    }

    fun setAnswers(value: List<LoyaltyQuestionAnswer>) {
        this.answers = value
        selectedPosition = -1
        notifyDataSetChanged()
    }
}
