package com.dranetor.app.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.loyalty.PaymentLoyaltyStatus
import com.dranetor.app.api.transaction.Transaction
import com.dranetor.app.ui.loyalty.ClaimRewardActivity
import com.dranetor.app.ui.loyalty.receipt.ImageViewActivity
import com.dranetor.app.ui.main.rewards.ClaimRewardDialogFragment
import com.dranetor.app.ui.main.rewards.ProgressImageView
import com.dranetor.app.util.setVisible
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref

class TransactionDetailsActivity : BaseActivity() {

    private object NoOpAction : () -> Unit {
        fun run() {
        }

        override fun invoke() {
            run()
        }
    }

    private class StoredActionInvoker(private val holder: Ref.ObjectRef<() -> Unit>) : () -> Unit {
        fun invokeStored() {
            // Reads the Ref at call time, so reassigning holder.element later changes what runs.
            holder.element()
        }

        override fun invoke() {
            invokeStored()
        }
    }

    private class ActionClickListener(private val action: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View) {
            action()
        }
    }

    private class ReceiptResultCallback(
        private val view: TextView,
        private val activity: TransactionDetailsActivity,
        private val status: PaymentLoyaltyStatus
    ) : (Int, Intent?) -> Unit {
        fun onReceiptResult(resultCode: Int, data: Intent?) {
            // Any result other than cancel switches the view to open the receipt image. data is
            // ignored.
            if (resultCode != Activity.RESULT_CANCELED) {
                view.text = activity.getString(R.string.view_receipt)
                view.setOnClickListener {
                    ImageViewActivity.start(
                        activity,
                        ElipayApi.getApiUrl(activity) + "payment/image/" + status.payment_id
                    )
                }
            }
        }

        override fun invoke(resultCode: Int, data: Intent?) {
            onReceiptResult(resultCode, data)
        }
    }

    private class RewardClickListener(
        private val activity: TransactionDetailsActivity,
        private val status: PaymentLoyaltyStatus
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            val dialogFragment = ClaimRewardDialogFragment.newInstance(status)
            dialogFragment.setClaimListener { ClaimRewardActivity.start(activity, null, status, false) }
            dialogFragment.show(activity.getSupportFragmentManager(), null)
        }
    }

    /**
     * Gson reads the Transaction type from this subclass's type argument.
     */
    class TransactionTypeToken : TypeToken<Transaction>()

    private suspend fun loadRewardStatus(transaction: Transaction) {
        /**
         * With no extra, the safe call yields null and toString() turns it into the text "null",
         * which is then sent as the id.
         */
        val paymentId = transaction.getExtra()?.paymentId.toString()

        var paymentStatus: PaymentLoyaltyStatus? = null

        val rewardItemView = findViewById<ConstraintLayout>(R.id.reward_item)

        /**
         * The loyalty status is fetched here only when the layout has a reward item. Otherwise it
         * is fetched at line 143, and only if the receipt button exists.
         */
        if (rewardItemView != null) {
            paymentStatus = ElipayApi.getLoyalty().getPaymentLoyaltyStatus(paymentId)

            val calendar = Calendar.getInstance()
            // Time left until 11 hours after the payment was created
            calendar.timeInMillis = paymentStatus!!.created.time +
                    39600000 - calendar.timeInMillis
            // Payment created 2 h ago gives 9 h left. A negative value means the window has
            // passed, which line 134 checks.
            val timeLeft = calendar.time

            updateRewards(paymentStatus)

            val claimedRewardWrapperView = rewardItemView.findViewById<ProgressImageView>(R.id.icon)

            val progress = calculateProgress(paymentStatus.created)
            claimedRewardWrapperView.setProgress(progress)

            if (isEuro) {
                if (countClaimedRewards(paymentStatus) > 0) {
                    rewardItemView.findViewById<TextView>(R.id.name).text = getString(R.string.claim_more_rewards)
                } else {
                    rewardItemView.findViewById<TextView>(R.id.name).text = getString(R.string.claim_rewards)
                }
            } else {
                rewardItemView.findViewById<TextView>(R.id.name).text = getString(R.string.claim_more_rewards)
            }

            val expireTimeMessage = getString(
                R.string.time_remaining,
                SimpleDateFormat("HH 'h' mm 'min'", Locale.getDefault()).format(timeLeft)
            )

            rewardItemView.findViewById<TextView>(R.id.subtitle).text = expireTimeMessage

            rewardItemView.setOnClickListener {
                // paymentStatus is reassigned later, so the lambda cannot smart-cast it and needs
                // the non-null assertion.
                val dialogFragment = ClaimRewardDialogFragment.newInstance(paymentStatus!!)
                dialogFragment.setClaimListener {
                    ClaimRewardActivity.start(this@TransactionDetailsActivity, null, paymentStatus, false)
                }
                dialogFragment.show(getSupportFragmentManager(), null)
            }

            // The reward item is only made visible once the window has expired or nothing remains
            // to claim.
            if (timeLeft.time < 0 || paymentStatus.remainingAmount == 0.0) {
                rewardItemView.setVisible()
            }
        }

        /**
         * Stops before any receipt work while the lateinit button is unset.
         */
        if (!::receiptBtn.isInitialized) return
        val receiptBtnView = receiptBtn

        /**
         * Reuses the status already loaded for the reward item, so only one request is made.
         */
        if (paymentStatus == null) {
            paymentStatus = ElipayApi.getLoyalty().getPaymentLoyaltyStatus(paymentId)
        }

        /**
         * The button is only changed when a photo was uploaded. Otherwise it keeps its layout text
         * and listener.
         */
        if (paymentStatus.claimed.photo_uploaded) {
            receiptBtnView.text = getString(R.string.view_receipt)
            receiptBtnView.setOnClickListener {
                ImageViewActivity.start(this@TransactionDetailsActivity,
                    ElipayApi.getApiUrl(this@TransactionDetailsActivity) + "payment/image/" + paymentStatus.payment_id)
            }
        }
    }
}
