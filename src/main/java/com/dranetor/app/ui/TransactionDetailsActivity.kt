/*
 * Shows one transaction's date, store and amount and, for payments, its loyalty rewards and
 * receipt. onCreate reads the transaction extra and fills the plain fields. It then formats the
 * amount in a coroutine and sets isEuro, in that order, before loadRewardStatus runs.
 * loadRewardStatus fetches the payment's loyalty status and fills the reward item with claimed
 * amounts, an 11-hour progress bar and the time left. It then switches the receipt button to
 * showing the uploaded photo. The receipt button is set up only for payments, and any
 * non-cancelled upload result runs loadRewardStatus again.
 */
package com.dranetor.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.loyalty.PaymentLoyaltyStatus
import com.dranetor.app.api.transaction.Transaction
import com.dranetor.app.ui.loyalty.ClaimRewardActivity
import com.dranetor.app.ui.loyalty.receipt.ImageViewActivity
import com.dranetor.app.ui.loyalty.receipt.UploadReceiptActivity
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.main.rewards.ClaimRewardDialogFragment
import com.dranetor.app.ui.main.rewards.ProgressImageView
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.show
import androidx.fragment.app.Fragment
import java.util.Date
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref

class TransactionDetailsActivity : CoroutineAwareActivity() {

    companion object {
        /**
         * Puts the transaction in the "transaction" extra, which onCreate requires.
         */
        fun start(context: Context, transaction: Transaction) {
            context.startActivity(Intent(context, TransactionDetailsActivity::class.java).putExtra("transaction", transaction))
        }

        fun start(fragment: Fragment, transaction: Transaction) = start(fragment.requireContext(), transaction)
    }

    /**
     * True when the transaction's currency is EUR; set before the reward status loads.
     */
    private var isEuro = false
    /**
     * Set only for payments (the transaction has a payment id).
     */
    private lateinit var receiptBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_details)
        // The activity must be started with a "transaction" extra, as start does; without it this
        // line throws.
        val transaction = intent.getParcelableExtra<Transaction>("transaction")!!
        val paymentId = transaction.extra?.paymentId

        findViewById<TextView>(R.id.date).text = SimpleDateFormat("dd. MMM yyyy HH:mm", Locale.getDefault()).format(transaction.datetime)
        findViewById<TextView>(R.id.store_name).text = transaction.extra?.store
        if (paymentId != null) {
            // receiptBtn is assigned only on this path, so loadRewardStatus checks isInitialized
            // before using it.
            receiptBtn = findViewById(R.id.bill_button)
            receiptBtn.show()
            receiptBtn.setOnClickListener { UploadReceiptActivity.launch(this, paymentId) }
            // After an upload the status is loaded again, which switches the button to the receipt.
            registerActivityResultHandler(1) { resultCode, _ ->
                if (resultCode != Activity.RESULT_CANCELED) launchSafe { loadRewardStatus(transaction) }
            }
        }

        // The currency is resolved inside the coroutine, and isEuro is assigned before
        // loadRewardStatus, whose reward title depends on it.
        launchSafe {
            val currency = transaction.getCurrency()
            isEuro = currency.display_name == "EUR"
            findViewById<TextView>(R.id.crypto_amount).text = formatCurrency(transaction.amount.toDouble(), currency)
            if (paymentId != null) loadRewardStatus(transaction)
        }
    }

    /**
     * Opened from a notification, back leads to the main screen.
     */
    override fun onBackPressed() {
        if (intent.getBooleanExtra("isNotification", false))
            MainActivity.start(this)
        // super still runs, so this screen closes after the main screen is started.
        super.onBackPressed()
    }

    /**
     * Claimed and total amount of the payment's rewards.
     */
    private fun updateRewards(status: PaymentLoyaltyStatus) {
        // Formats with the default locale. Claimed 1.5 and total 4 give "1.50 / 4.00 ELI".
        findViewById<TextView>(R.id.eli_earned).text = String.format("%.2f / %.2f ELI", status.claimedAmount, status.totalAmount)
    }

    /**
     * Fraction of the 11-hour window elapsed since the payment, as in RewardsAdapter.
     */
    private fun calculateProgress(created: Date): Float =
        (1f - ((created.time + 39600000) - System.currentTimeMillis()) / 39600000f).coerceIn(0f, 1f)

    /**
     * Number of reward steps already claimed (answer, photo, rating).
     */
    private fun countClaimedRewards(status: PaymentLoyaltyStatus): Int =
        listOf(status.claimed.answer_amount, status.claimed.photo_amount, status.claimed.socialrating_amount).count { (it?.toDouble() ?: 0.0) > 0 }

    /**
     * Function object whose invocation does nothing.
     */
    private object NoOpAction : () -> Unit {
        fun run() {
        }

        override fun invoke() {
            run()
        }
    }

    /**
     * Reads the holder at call time, so the action it runs can be replaced after this invoker is
     * built.
     */
    private class StoredActionInvoker(private val holder: Ref.ObjectRef<() -> Unit>) : () -> Unit {
        fun invokeStored() {
            holder.element()
        }

        override fun invoke() {
            invokeStored()
        }
    }

    /**
     * Adapts a plain function to a click listener.
     */
    private class ActionClickListener(private val action: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View) {
            action()
        }
    }

    /**
     * Activity-result callback. A non-cancelled result turns the view into a "view receipt" button
     * that opens the payment's image URL.
     */
    private class ReceiptResultCallback(
        private val view: TextView,
        private val activity: TransactionDetailsActivity,
        private val status: PaymentLoyaltyStatus
    ) : (Int, Intent?) -> Unit {
        fun onReceiptResult(resultCode: Int, data: Intent?) {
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

    /**
     * Opens the claim dialog for the status; claiming from it starts ClaimRewardActivity.
     */
    private class RewardClickListener(
        private val activity: TransactionDetailsActivity,
        private val status: PaymentLoyaltyStatus
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            val dialogFragment = ClaimRewardDialogFragment.newInstance(status)
            dialogFragment.claimListener = { ClaimRewardActivity.start(activity, null, status, false) }
            dialogFragment.show(activity.getSupportFragmentManager(), null)
        }
    }

    /**
     * Subclass that captures the Transaction type for Gson.
     */
    class TransactionTypeToken : TypeToken<Transaction>()

    /**
     * Called from onCreate and again after a receipt upload, and each call fetches the status
     * anew. Callers invoke it only when the transaction has a payment id.
     */
    private suspend fun loadRewardStatus(transaction: Transaction) {
        val paymentId = transaction.extra?.paymentId.toString()

        var paymentStatus: PaymentLoyaltyStatus? = null

        val rewardItemView = findViewById<ConstraintLayout>(R.id.reward_item)

        /**
         * The loyalty status is fetched here only when the layout has a reward item. Otherwise it
         * is fetched below, and only if the receipt button exists.
         */
        if (rewardItemView != null) {
            // Fetched here only because the layout has a reward item; the receipt step below
            // reuses it.
            paymentStatus = ElipayApi.loyalty.getPaymentLoyaltyStatus(paymentId)

            // Time left until 11 hours after the payment was created
            // Payment created 2 h ago gives 9 h left. A negative value means the window has
            // passed, which is checked below.
            val timeLeft = paymentStatus!!.created.time + 39600000 - System.currentTimeMillis()

            updateRewards(paymentStatus)

            // The icon is a ProgressImageView that takes the 0–1 elapsed fraction.
            val claimedRewardWrapperView = rewardItemView.findViewById<ProgressImageView>(R.id.icon)

            val progress = calculateProgress(paymentStatus.created)
            claimedRewardWrapperView.progress = progress

            // Non-EUR payments always get the "claim more" title. EUR payments get it only once at
            // least one step is claimed.
            if (isEuro) {
                if (countClaimedRewards(paymentStatus) > 0) {
                    rewardItemView.findViewById<TextView>(R.id.name).text = getString(R.string.claim_more_rewards)
                } else {
                    rewardItemView.findViewById<TextView>(R.id.name).text = getString(R.string.claim_rewards)
                }
            } else {
                rewardItemView.findViewById<TextView>(R.id.name).text = getString(R.string.claim_more_rewards)
            }

            // Negative time is shown as zero. 9 h 30 min (34,200,000 ms) gives 34200000 / 3600000
            // = 9 and 34200000 / 60000 % 60 = 30, shown as "09 h 30 min".
            val expireTimeMessage = getString(
                R.string.time_remaining,
                String.format("%02d h %02d min", timeLeft.coerceAtLeast(0) / 3600000, timeLeft.coerceAtLeast(0) / 60000 % 60)
            )

            rewardItemView.findViewById<TextView>(R.id.subtitle).text = expireTimeMessage

            // The lambda captures the mutable paymentStatus, which is why it is re-asserted
            // non-null here.
            rewardItemView.setOnClickListener {
                val dialogFragment = ClaimRewardDialogFragment.newInstance(paymentStatus!!)
                dialogFragment.claimListener = {
                    ClaimRewardActivity.start(this@TransactionDetailsActivity, null, paymentStatus, false)
                }
                dialogFragment.show(getSupportFragmentManager(), null)
            }

            // The reward item is only made visible while the window is open and something remains
            // to claim.
            if (timeLeft >= 0 && paymentStatus.remainingAmount != 0.0) {
                rewardItemView.show()
            }
        }

        /**
         * Returns when onCreate did not create the receipt button.
         */
        if (!::receiptBtn.isInitialized) return
        val receiptBtnView = receiptBtn

        /**
         * Avoids a second request when the reward item already loaded the status.
         */
        if (paymentStatus == null) {
            paymentStatus = ElipayApi.loyalty.getPaymentLoyaltyStatus(paymentId)
        }

        /**
         * If no photo is uploaded, the button keeps the upload click listener set in onCreate.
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
