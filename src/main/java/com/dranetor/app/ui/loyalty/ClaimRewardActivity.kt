/*
 * Runs a payment's loyalty reward claim as a chain of child screens: receipt upload, a personal
 * answer and an experience rating. It then returns the updated PaymentLoyaltyStatus to the caller.
 * onCreate takes the status from the intent or fetches it by payment id, then picks the first step
 * from store_type and the remaining amounts. Each child result arrives in onActivityResult, which
 * moves the finished step's amount from remaining to claimed and either launches the next step or
 * sets a result and finishes. The loyaltyStatus field is the state shared by these calls, and it
 * is saved with the instance state so a recreated activity waits for the pending result instead of
 * starting over.
 */
package com.dranetor.app.ui.loyalty

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.loyalty.PaymentLoyaltyStatus
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.loyalty.answer.LoyaltyAnswerActivity
import com.dranetor.app.ui.loyalty.receipt.UploadReceiptActivity

class ClaimRewardActivity : CoroutineAwareActivity() {

    companion object {
        /**
         * Opens the flow from an activity with request code 11. When sumCashback is true, every
         * step's starting sum includes initial_cashback_claim. When paymentId is null, onCreate's
         * getIntExtra falls back to 0.
         */
        fun start(activity: Activity, paymentId: Int? = null, loyaltyStatus: PaymentLoyaltyStatus? = null, sumCashback: Boolean = false) {
            val intent = Intent(activity, ClaimRewardActivity::class.java).apply {
                putExtra("payment_id", paymentId)
                putExtra("loyaltyStatus", loyaltyStatus)
                putExtra("sumCashback", sumCashback)
            }
            activity.startActivityForResult(intent, 11)
        }

        /**
         * Same as start, but the result goes to the fragment's onActivityResult. No sumCashback
         * extra is set, so starting sums begin at 0.0.
         */
        fun startForFragment(fragment: Fragment, paymentId: Int? = null, loyaltyStatus: PaymentLoyaltyStatus? = null) {
            val intent = Intent(fragment.context, ClaimRewardActivity::class.java).apply {
                putExtra("payment_id", paymentId)
                putExtra("loyaltyStatus", loyaltyStatus)
            }
            fragment.startActivityForResult(intent, 11)
        }
    }

    private var returnPaymentId = false
    /**
     * Assigned inside the coroutine started in onCreate, or restored there from the saved state.
     * onBackPressed checks it; onActivityResult runs only after a step was started with it set.
     */
    private lateinit var loyaltyStatus: PaymentLoyaltyStatus

    /**
     * Backing out before the status is known leaves the default result. Otherwise the caller gets
     * either the payment id with code 1 or the status under the key "status" with code 2.
     */
    override fun onBackPressed() {
        if (!::loyaltyStatus.isInitialized) {
            super.onBackPressed()
            return
        }
        if (returnPaymentId) {
            val data = Intent()
            data.putExtra("payment_id", loyaltyStatus.payment_id)
            setResult(1, data)
        } else {
            val data = Intent()
            data.putExtra("status", loyaltyStatus)
            setResult(2, data)
        }

        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Recomputed from the intent on every result. With sumCashback true and
        // initial_cashback_claim 5 it is 5.0; otherwise it is 0.0.
        val sumCashback = intent.getBooleanExtra("sumCashback", false)
        val initialSum = when {
            sumCashback -> loyaltyStatus.initial_cashback_claim?.toDouble() ?: 0.0
            else -> 0.0
        }

        // Request or result codes not matched below are ignored, so the activity stays open with
        // no step running.
        when (requestCode) {
            1 -> { // receipt photo
                when (resultCode) {
                    0 -> finish()
                    1 -> { // claimed
                        // Moving the amount and nulling remaining means later sums count it once.
                        // For example, remaining photo 3 and answer 2 become claimed photo 3, and
                        // the answer step starts with initialSum + 3 and 2.
                        loyaltyStatus.claimed.photo_amount = loyaltyStatus.remaining.photo_amount
                        loyaltyStatus.remaining.photo_amount = null

                        if ((loyaltyStatus.remaining.answer_amount?.toDouble() ?: 0.0) > 0) {
                            LoyaltyAnswerActivity.Launcher.start(
                                this,
                                loyaltyStatus.payment_id,
                                (initialSum + (loyaltyStatus.claimed.photo_amount?.toDouble() ?: 0.0)),
                                (loyaltyStatus.remaining.answer_amount?.toDouble() ?: 0.0)
                            )
                        } else {
                            // With no answer amount left, the rating step comes next and carries
                            // the same running total.
                            RateExperienceActivity.Launcher.start(
                                this,
                                loyaltyStatus.payment_id,
                                (initialSum + (loyaltyStatus.claimed.photo_amount?.toDouble() ?: 0.0)),
                                loyaltyStatus.remaining.socialrating_amount?.toDouble() ?: 0.0
                            )
                        }
                    }
                    2 -> {
                        val data = Intent()
                        data.putExtra("loyaltyStatus", loyaltyStatus)
                        setResult(2, data)
                        finish()
                    }
                }
            }
            2 -> { // social rating
                when (resultCode) {
                    2 -> { // claimed
                        // A claimed rating leaves remaining the same way. Web shops then go on to
                        // the answer step with the rating amount added; other stores end here with
                        // code 1.
                        loyaltyStatus.claimed.socialrating_amount = loyaltyStatus.remaining.socialrating_amount
                        loyaltyStatus.remaining.socialrating_amount = null

                        if (loyaltyStatus.store_type == "web_shop") {
                            LoyaltyAnswerActivity.Launcher.start(
                                this,
                                loyaltyStatus.payment_id,
                                (initialSum + (loyaltyStatus.claimed.socialrating_amount?.toDouble() ?: 0.0)),
                                (loyaltyStatus.remaining.answer_amount?.toDouble() ?: 0.0),
                                true
                            )
                        } else {
                            val data = Intent()
                            data.putExtra("loyaltyStatus", loyaltyStatus)
                            setResult(1, data)
                            finish()
                        }
                    }
                    // For web shops, a cancelled rating finishes with no result set, which Android
                    // reports as RESULT_CANCELED. Other stores return the status with code 2.
                    0 -> {
                        if (loyaltyStatus.store_type == "web_shop") {
                            finish()
                        } else {
                            val data = Intent()
                            data.putExtra("loyaltyStatus", loyaltyStatus)
                            setResult(2, data)
                            finish()
                        }
                    }
                }
            }
            3 -> { // personal answer for rating
                when (resultCode) {
                    // An answer result never launches another step. A claim returns code 1 with
                    // the updated status, and code 0 returns code 2.
                    2 -> { // claimed
                        loyaltyStatus.claimed.answer_amount = loyaltyStatus.remaining.answer_amount
                        loyaltyStatus.remaining.answer_amount = null

                        val data = Intent()
                        data.putExtra("loyaltyStatus", loyaltyStatus)
                        setResult(1, data)
                        finish()
                    }
                    0 -> {
                        val data = Intent()
                        data.putExtra("loyaltyStatus", loyaltyStatus)
                        setResult(2, data)
                        finish()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only once the coroutine has set the status. If the fetch was still pending, the
        // recreated activity fetches again and relaunches the first step.
        if (::loyaltyStatus.isInitialized) outState.putParcelable("loyaltyStatus", loyaltyStatus)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved status means a step was already started; its result comes to onActivityResult.
        savedInstanceState?.getParcelable<PaymentLoyaltyStatus>("loyaltyStatus")?.let {
            loyaltyStatus = it
            // Because let is inline, this return exits onCreate itself, so the first step is not
            // launched a second time.
            return
        }
        // An absent payment_id reads as 0. The id is only used when the intent carries no status.
        val paymentId = intent.getIntExtra("payment_id", 0)

        launchSafe {
            // A status passed by the caller is used as is; otherwise it is fetched from the
            // loyalty API using the id as a string.
            loyaltyStatus = when (val status = intent.getParcelableExtra<PaymentLoyaltyStatus>("loyaltyStatus")) {
                null -> {
                    ElipayApi.loyalty.getPaymentLoyaltyStatus(paymentId.toString())
                }
                else -> status
            }

            val sumCashback = intent.getBooleanExtra("sumCashback", false)
            val initialSum = when {
                sumCashback -> loyaltyStatus.initial_cashback_claim?.toDouble() ?: 0.0
                else -> 0.0
            }

            // Physical stores try the steps in the order receipt photo, answer, rating, taking the
            // first with a positive remaining amount and falling back to rating. For example,
            // photo null and answer 2 start the answer step with initialSum plus any claimed photo
            // amount.
            if (loyaltyStatus.store_type != "web_shop") {
                if ((loyaltyStatus.remaining.photo_amount?.toDouble() ?: 0.0) > 0) {
                    UploadReceiptActivity.launch(
                        this,
                        loyaltyStatus.payment_id,
                        initialSum,
                        true
                    )
                } else if ((loyaltyStatus.remaining.answer_amount?.toDouble() ?: 0.0) > 0) {
                    LoyaltyAnswerActivity.Launcher.start(
                        this,
                        loyaltyStatus.payment_id,
                        initialSum + (loyaltyStatus.claimed.photo_amount?.toDouble() ?: 0.0),
                        (loyaltyStatus.remaining.answer_amount?.toDouble() ?: 0.0),
                        false,
                        true
                    )
                } else {
                    RateExperienceActivity.Launcher.start(
                        this,
                        loyaltyStatus.payment_id,
                        initialSum + (loyaltyStatus.claimed.photo_amount?.toDouble() ?: 0.0),
                        loyaltyStatus.remaining.socialrating_amount?.toDouble() ?: 0.0,
                        true
                    )
                }
            } else {
                // Web shops start with the rating when it has a positive remaining amount.
                // Otherwise they go straight to the answer step, with any claimed rating added to
                // the sum.
                if (loyaltyStatus.store_type == "web_shop") {
                    if ((loyaltyStatus.remaining.socialrating_amount?.toDouble() ?: 0.0) > 0) {
                        RateExperienceActivity.Launcher.start(
                            this,
                            loyaltyStatus.payment_id,
                            initialSum,
                            loyaltyStatus.remaining.socialrating_amount?.toDouble() ?: 0.0,
                            false,
                            true
                        )
                    } else {
                        LoyaltyAnswerActivity.Launcher.start(
                            this,
                            loyaltyStatus.payment_id,
                            initialSum + (loyaltyStatus.claimed.socialrating_amount?.toDouble() ?: 0.0),
                            (loyaltyStatus.remaining.answer_amount?.toDouble() ?: 0.0),
                            true,
                            true
                        )
                    }
                }
            }
        }
    }
}
