/*
 * Loads the payment's question, lists its predefined answers and sends the chosen one. The view
 * stays hidden until the question arrives. The send button is enabled only once an answer is
 * selected and is disabled again while sending. After the answer is sent and a short pause, the
 * parent RetryCallback is told to move on to the sent screen.
 */
package com.dranetor.app.ui.loyalty.answer

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.disable
import com.dranetor.app.util.enable
import kotlinx.coroutines.delay

class QuestionAnswerFragment : CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_loyalty_answer
    private val adapter = AnswerAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Hidden so the empty layout does not show before the question loads.
        view.visibility = View.GONE
        // Without arguments or a payment_id, the id falls back to 0.
        val paymentId = arguments?.getInt("payment_id") ?: 0
        view.findViewById<Button>(R.id.send_button).disable()
        launchSafe {
            val question = ElipayApi.loyalty.getPaymentQuestion(paymentId)
            view.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.question_text).text = question.value
            adapter.setAnswers(question.predefined_answers)
            // Selecting an answer is what unlocks sending, since the button starts disabled.
            adapter.onItemSelected = {
                view.findViewById<Button>(R.id.send_button).enable()

            }
            view.findViewById<RecyclerView>(R.id.answer_list).apply {
                adapter = this@QuestionAnswerFragment.adapter
                layoutManager = LinearLayoutManager(this@QuestionAnswerFragment.context)
            }
            view.findViewById<Button>(R.id.send_button).setOnClickListener {
                // Ignores a tap that arrives with no selection, which the !! below relies on.
                if (adapter.selectedAnswer == null) return@setOnClickListener
                // Fades the container's alpha to 1 over 150 ms as feedback for the tap.
                val animator = ObjectAnimator.ofFloat(
                    view.findViewById<FrameLayout>(R.id.copy_button_container),
                    "alpha", 1f
                ).setDuration(150)
                animator.start()
                launchSafe {
                    val btn = view.findViewById<Button>(R.id.send_button)
                    btn.disable()
                    ElipayApi.loyalty.sendPaymentAnswer(
                        question.id,
                        adapter.selectedAnswer!!.value,
                        paymentId
                    )
                    // Waits 300 ms after the send returns before handing over to the parent.
                    delay(300)
                    val callback = findParent<RetryCallback>()
                    callback?.onRetry()
                }
            }
        }
    }


    /**
     * Re-enables the send button only when an answer is selected, so a disabled state set before
     * any choice is not lifted here.
     */
    override fun onCoroutineFinished() {
        super.onCoroutineFinished()
        if (adapter.selectedAnswer != null) requireView().findViewById<Button>(R.id.send_button)
            .enable()
    }

}
