/*
 * Intro screen whose two buttons report to the nearest AnswerCallback parent: the activate button
 * calls onDismissed and the close button calls onAnswerConfirmed.
 */
package com.dranetor.app.ui.loyalty.answer

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.dranetor.app.R
import com.dranetor.app.ui.BaseFragment

class AnswerIntroFragment : BaseFragment() {
    override val layoutId = R.layout.fragment_answer_intro

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // One lookup serves both listeners, and each of them ignores clicks when it is null.
        val callback = findParent<AnswerCallback>()
        view.findViewById<Button>(R.id.activate_button)
            .setOnClickListener(ActivateClickListener(callback))
        view.findViewById<Button>(R.id.close_button)
            .setOnClickListener(CloseClickListener(callback))
    }


}
