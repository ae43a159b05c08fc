/*
 * Binds loyalty payment rewards into a paged list in one of two modes chosen by viewType. Type 2
 * shows pending rewards with a countdown progress icon. Any other value uses the claimed-reward
 * row and footer, though bindItem fills rows only for type 3. Paging and the data source come from
 * PaginatedAdapter, fed by the supplied suspend callback. Row clicks go to itemClickListener, and
 * removeItem and replaceItem let callers update a single row by payment_id after acting on it.
 */
package com.dranetor.app.ui.main.rewards

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.api.PaginatedResponse
import com.dranetor.app.api.loyalty.PaymentLoyaltyStatus
import com.dranetor.app.ui.main.MainViewHolder
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.PaginatedAdapter
import com.dranetor.app.util.WeakDelegate
import com.dranetor.app.util.toFixed
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope

class RewardsAdapter(
    private val viewType: Int,
    coroutineScope: CoroutineScope,
    itemCallback: suspend (Int) -> PaginatedResponse<PaymentLoyaltyStatus>
) : PaginatedAdapter<PaymentLoyaltyStatus>(coroutineScope, itemCallback) {

    private val coroutineScope: CoroutineScope? by WeakDelegate(coroutineScope)

    /**
     * The footer shown by the base adapter follows the same split: the no-pending layout for type
     * 2 and the no-purchase layout otherwise.
     */
    private val layoutResId: Int? = when (viewType) {
        2 -> R.layout.no_pending_rewards_item
        else -> R.layout.no_purchase_rewards
    }

    override fun createItemViewHolder(inflater: LayoutInflater, parent: ViewGroup): MainViewHolder {
        return when (viewType) {
            2 -> MainViewHolder(inflater.inflate(R.layout.list_item_reward, parent, false))
            else -> MainViewHolder(inflater.inflate(R.layout.list_item_claimed_reward, parent, false))
        }
    }

    override fun getFooterLayoutId(): Int? {
        return layoutResId
    }

    /**
     * eliActiveCutoff is multiplied by 1000 because it is compared with Date.time in milliseconds,
     * so the cutoff is held in seconds. Rows with a viewType other than 2 or 3 are left unbound.
     */
    @SuppressLint("SetTextI18n")
    override fun bindItem(
        holder: MainViewHolder,
        item: PaymentLoyaltyStatus,
        index: Int,
        payload: Any?
    ) {
        // Items created after the cutoff are labelled with the newer currency
        val currencyStr = if (item.created.time > (AppPrefs.eliActiveCutoff * 1000)) "GoC" else "ELI"

        when (viewType) {
            2 -> {
                holder.itemView.apply {
                    findViewById<ProgressImageView>(R.id.icon).apply {
                        progress = getProgressForDate(item.created)
                    }
                    findViewById<TextView>(R.id.name).text = item.store_name
                    val amountText = "${item.remainingAmount.toFixed(2)} $currencyStr"
                    findViewById<TextView>(R.id.subtitle).text = amountText
                    setOnClickListener {
                        itemClickListener?.invoke(item)
                    }
                }
            }
            3 -> {
                holder.itemView.apply {
                    findViewById<TextView>(R.id.close_button).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.user_name).text = item.store_name
                    val amountText = "${item.claimedAmount.toFixed(2)} $currencyStr"
                    findViewById<TextView>(R.id.btc_earned).text = amountText
                    if (item.store_type == "web_shop") {
                        findViewById<ImageView>(R.id.user_icon).setImageResource(R.drawable.ic_web_shop)
                    } else {
                        findViewById<ImageView>(R.id.user_icon).setImageResource(R.drawable.ic_retail)
                    }

                    // Uses the device default locale, so a 5 March date shows as "5. Mar" in
                    // English.
                    val format = SimpleDateFormat("d. MMM")
                    findViewById<TextView>(R.id.status).text = format.format(item.created)

                    // On a claimed row, a positive remaining amount is shown as expired; otherwise
                    // the row says all rewards were claimed.
                    if (item.remainingAmount > 0) {
                        val expiredRewardAmount = "${item.remainingAmount.toFixed(2)} $currencyStr"
                        findViewById<TextView>(R.id.reward_status).text = holder.itemView.context.getString(R.string.expired_reward_amount, expiredRewardAmount)
                    } else {
                        findViewById<TextView>(R.id.reward_status).text = holder.itemView.context.getString(R.string.all_rewards_claimed)
                    }
                    setOnClickListener {
                        itemClickListener?.invoke(item)
                    }
                }
            }
        }
    }

    // Fraction of the 11-hour window elapsed since the reward was claimed
    fun getProgressForDate(dateClaimed: Date): Float {
        // For example, if the reward was claimed 2 hours ago, created + 11h - now is 9h, and 9/11
        // is about 0.82, giving 0.18. The result is not clamped, so after 11 hours it exceeds 1,
        // and a date in the future gives a negative value.
        return (1f - (((dateClaimed.time) + 39600000) - Calendar.getInstance().time.time) / 39600000f)
    }

    var itemClickListener: ((PaymentLoyaltyStatus) -> Unit)? = null

    /**
     * Finds the row by payment_id rather than by equality, so a changed copy of the item still
     * matches. Only that position is reported to the list.
     */
    fun removeItem(item: PaymentLoyaltyStatus) {
        val index = dataSource.indexOfFirst { it.payment_id == item.payment_id }
        dataSource.removeItem(dataSource[index])
        notifyItemRemoved(index)
    }

    /**
     * Swaps in the new object at the row matched by payment_id and rebinds just that row.
     */
    fun replaceItem(item: PaymentLoyaltyStatus) {
        val index = dataSource.indexOfFirst { it.payment_id == item.payment_id }
        dataSource.replaceItem(index, item)
        notifyItemChanged(index)
    }
}
