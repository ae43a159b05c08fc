/*
 * Shows one payment's amounts, date, store, loyalty reward and receipt actions, and rebuilds the
 * screen on every resume. The transaction comes from a parcelable intent extra or is fetched by
 * payment id. Its loyalty status is then fetched, and both fill the views. A 12-hour window from
 * the status creation time chooses between a claim section with a countdown ring and an expired
 * layout. The receipt button is hidden for web shops, opens the uploaded photo, or leads to
 * claiming or uploading.
 */
package com.dranetor.app.ui

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.transaction.Transaction
import com.dranetor.app.ui.loyalty.ClaimRewardActivity
import com.dranetor.app.ui.loyalty.receipt.ImageViewActivity
import com.dranetor.app.ui.loyalty.receipt.UploadReceiptActivity
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import java.text.SimpleDateFormat
import java.util.Calendar
import timber.log.Timber

class PaymentDetailsActivity : CoroutineAwareActivity() {
    /**
     * Set after the first inflation, so later resumes refill the existing views instead of
     * inflating the layout again.
     */
    private var contentSet = false

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    override fun onResume() {
        super.onResume()

        // Runs on each resume, so coming back from the claim, upload or image screens fetches the
        // data again.
        launchSafe {
            val transaction = if (intent.hasExtra("transaction")) {
                intent.getParcelableExtra<Transaction>("transaction")!!
            } else {
                // Without a "payment_id" extra, id 0 is requested; first() throws when nothing
                // comes back.
                ElipayApi.transaction.getTransaction(intent.getIntExtra("payment_id", 0)).first()
            }

            // Without the extra there is no payment id for the loyalty lookup, so the screen
            // closes.
            if (transaction.extra == null) {
                finish()
                return@launchSafe
            }
            val status = ElipayApi.loyalty.getPaymentLoyaltyStatus(transaction.extra.paymentId!!.toString())
            Timber.d(status.toString())
            val currencies = GlobalStorage.getCurrencies()

            // The layout is set only after both fetches finish, so nothing of this screen shows
            // until then.
            if (!contentSet) {
                setContentView(R.layout.activity_payment_details)
                contentSet = true
            }

            // If no currency matches the transaction's id, nothing below runs and the views keep
            // their layout defaults.
            currencies.firstOrNull { it.id == transaction.currency }?.let { currency ->
                if (currency.display_name == "EUR") {
                    findViewById<TextView>(R.id.euro_amount).visibility = View.GONE
                } else {
                    // A missing euro amount is shown as 0.0.
                    findViewById<TextView>(R.id.euro_amount).text = formatMoney(transaction.extra.amount_euro?.toDouble() ?: 0.0, "-")
                }
                findViewById<TextView>(R.id.crypto_amount).text = formatCurrency(transaction.amount.toDouble(), currency, "-")

                val dateFormat = SimpleDateFormat("dd. MMM yyyy")
                val timeFormat = SimpleDateFormat("HH:mm")
                findViewById<TextView>(R.id.date).text = dateFormat.format(transaction.datetime)
                findViewById<TextView>(R.id.time).text = timeFormat.format(transaction.datetime)
                findViewById<AppCompatTextView>(R.id.store_name).text = transaction.extra.store

                if (status.store_type == "web_shop")
                    findViewById<ImageView>(R.id.store_icon).setImageResource(R.drawable.online_store)
                else
                    findViewById<ImageView>(R.id.store_icon).setImageResource(R.drawable.offline_store)

                // For example, 1.5 claimed of 4.0 shows "1.50 / 4.00 ELI". The default locale may
                // change the decimal mark.
                findViewById<AppCompatTextView>(R.id.eli_earned).text = String.format("%.2f / %.2f ELI", status.claimedAmount, status.totalAmount)
                findViewById<AppCompatTextView>(R.id.claim_text).text = getString(R.string.claim_additional_eli, status.remainingAmount)

                // The claim deadline is the status creation time plus 12 hours. For example,
                // created at 10:00 and viewed at 13:30 leaves 3 h 30 min.
                val now = Calendar.getInstance()
                val limit = Calendar.getInstance().apply {
                    time = status.created
                    add(Calendar.HOUR_OF_DAY, 12)
                }
                // The remaining time as a duration. For example, 3 h 30 min left gives
                // 12,600,000 ms, 210 minutes.
                val timeLeft = (limit.timeInMillis - now.timeInMillis).coerceAtLeast(0L)
                // Minutes left
                val left = (timeLeft / 60000).toInt()

                Timber.d("Time: %d, %d", now.timeInMillis, limit.timeInMillis)
                // The claim section stays only while the deadline has not passed and some ELI is
                // still unclaimed. For example, 210 minutes left gives 3 h and 30 min, with the
                // ring at 210/720 ≈ 0.29.
                if (now.timeInMillis <= limit.timeInMillis && status.remainingAmount != 0.0) {
                    findViewById<TextView>(R.id.time_limit_text).text = getString(
                        R.string.time_limit,
                        left / 60,
                        left % 60
                    )
                    // 720 minutes = the 12 hour claim window
                    findViewById<RingFillView>(R.id.time_left).progress = (left / 720f).coerceAtLeast(0f)

                    findViewById<ConstraintLayout>(R.id.claim_button).setOnClickListener {
                        ClaimRewardActivity.start(this@PaymentDetailsActivity, null, status)
                    }
                } else {
                    // Once the window is over or nothing remains, the claim section goes away and
                    // the view is flattened.
                    findViewById<NestedScrollView>(R.id.main_view).setBackgroundResource(R.color.whiteFour)
                    findViewById<LinearLayout>(R.id.elevated_view).elevation = 0f
                    findViewById<LinearLayout>(R.id.claim_container).visibility = View.GONE

                    // The expired notice appears only when unclaimed ELI was left after the
                    // deadline.
                    if (status.remainingAmount > 0) {
                        findViewById<ConstraintLayout>(R.id.expired_container).visibility = View.VISIBLE
                        findViewById<View>(R.id.expired_border).visibility = View.VISIBLE
                        findViewById<AppCompatTextView>(R.id.eli_lost).text = String.format("%.2f ELI", status.remainingAmount)
                    }
                }

                if (status.store_type == "web_shop") {
                    findViewById<TextView>(R.id.bill_button).visibility = View.GONE
                } else if (status.claimed.photo_uploaded) {
                    findViewById<TextView>(R.id.bill_button).text = getString(R.string.view_receipt)
                    findViewById<TextView>(R.id.bill_button).setOnClickListener {
                        ImageViewActivity.start(
                            this@PaymentDetailsActivity,
                            ElipayApi.getApiUrl(this@PaymentDetailsActivity) + "payment/image/${transaction.extra.paymentId}"
                        )
                    }
                } else {
                    findViewById<TextView>(R.id.bill_button).text = getString(R.string.add_receipt)
                    findViewById<TextView>(R.id.bill_button).setOnClickListener {
                        // Both times were captured when the screen was filled, not when the button
                        // is clicked. After the deadline the upload opens directly; before it, the
                        // claim flow handles the receipt.
                        if (now.timeInMillis > limit.timeInMillis) {
                            UploadReceiptActivity.launch(this@PaymentDetailsActivity, transaction.extra.paymentId!!)
                        } else {
                            ClaimRewardActivity.start(this@PaymentDetailsActivity, null, status)
                        }
                    }
                }
            }
        }
    }
}
