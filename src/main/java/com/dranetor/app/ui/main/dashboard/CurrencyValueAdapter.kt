/*
 * Shows a list of currencies as rows with icon, name, price and trend, and fetches any missing
 * price in a coroutine. Prices and error flags live in two sparse arrays keyed by position, and
 * the currencies setter empties both. A bind with no stored price shows a progress bar, requests
 * the price with retries, stores it under the row's position and calls notifyItemChanged, so the
 * rebind finds the price and renders it. Once the retry limit is passed the position is flagged
 * instead, and the rebind shows an unavailable text.
 */
package com.dranetor.app.ui.main.dashboard

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.ui.main.MainViewHolder
import com.dranetor.app.util.WeakDelegate
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.toFixed
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.math.absoluteValue

class CurrencyValueAdapter(coroutineScope: CoroutineScope) : RecyclerView.Adapter<MainViewHolder>() {
    /**
     * Each bind goes through coroutineScope?.launch, so while this reads null no row is bound.
     */
    private val coroutineScope by WeakDelegate(coroutineScope)

    /**
     * Position-keyed values and errorFlags are cleared here, since they belong to the previous list.
     */
    var currencies: List<Currency> = listOf()
        set(value) {
            field = value
            values.clear()
            errorFlags.clear()
            notifyDataSetChanged()
        }
    /**
     * Holds the price for each adapter position and stays empty for a position until a fetch
     * stores one. A missing entry is what makes a bind start fetching.
     */
    val values = SparseArray<Double>()
    /**
     * Marks positions whose fetch gave up; a true entry takes precedence over any stored price
     * when binding.
     */
    val errorFlags = SparseBooleanArray()
    var clickListener: ((Currency) -> Unit)? = null

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        // Every view update below runs inside the launched coroutine, so the row is filled only
        // once it starts, and the price fetch suspends in the same coroutine.
        coroutineScope?.launch {
        val trends = GlobalStorage.getCurrencyTrends()
        val currency = currencies[position]
        // Read once when the bind starts; a price stored later reaches the row only through the
        // rebind from notifyItemChanged.
        val value = values[position]
        with(holder.itemView) {
            findViewById<ImageView>(R.id.currency_icon).apply {
                setImageResource(currency.icon)
                // ELI keeps its own icon colours, and its tint is reset to null because a reused
                // holder may still carry another currency's tint.
                if (currency.display_name != "ELI") imageTintList =
                    ColorStateList.valueOf(currency.color)
                else imageTintList = null
            }
            findViewById<TextView>(R.id.currency_name).text = currency.name

            setOnClickListener {
                clickListener?.invoke(currency)
            }

            if (errorFlags.get(position, false)) {
                findViewById<TextView>(R.id.currency_value).text = context.getString(R.string.value_unavailable)
                findViewById<TextView>(R.id.currency_value).alpha = 1f
                findViewById<ProgressBar>(R.id.progress_bar).alpha = 0f
            }
            else {
                if (value != null) {

                    Timber.d(trends.toString())
                    Timber.d(currency.display_name)
                    // The key is the uppercased display name plus "/EUR", so "btc" looks up
                    // "BTC/EUR"; a missing pair reads as 0.0, which hides the arrow and greys the
                    // text.
                    val trend = trends[currency.display_name.uppercase(Locale.getDefault()) + "/EUR"] ?: 0.0
                    // The sign is dropped here, so direction shows only through the arrow's
                    // rotation and the text colour.
                    findViewById<TextView>(R.id.currency_percent).text =
                        trend.absoluteValue.toFixed(2).plus("%")
                    findViewById<ProgressBar>(R.id.progress_bar).alpha = 0f
                    findViewById<ImageView>(R.id.currency_trend_arrow).alpha = 1f
                    // A negative trend turns the arrow to rotation 90 in red, a positive one to
                    // -90 in green, and zero hides it.
                    when (trend.compareTo(0.0)) {
                        -1 -> {
                            findViewById<ImageView>(R.id.currency_trend_arrow).apply {
                                alpha = 1f
                                imageTintList = ColorStateList.valueOf(Color.parseColor("#e16969"))
                                rotation = 90f
                            }
                        }
                        1 -> {
                            findViewById<ImageView>(R.id.currency_trend_arrow).apply {
                                alpha = 1f
                                imageTintList = ColorStateList.valueOf(Color.parseColor("#a8e2bf"))
                                rotation = -90f
                            }
                        }
                        0 -> {
                            findViewById<ImageView>(R.id.currency_trend_arrow).apply {
                                alpha = 0f
                            }
                        }
                    }
                    findViewById<TextView>(R.id.currency_percent).apply {
                        when (trend.compareTo(0.0)) {
                            -1 -> {
                                setTextColor(Color.parseColor("#e16969"))
                            }
                            1 -> {
                                setTextColor(Color.parseColor("#a8e2bf"))
                            }
                            0 -> {
                                setTextColor(Color.parseColor("#b4b4b4"))
                            }
                        }
                    }
                    // GoC and VIB show four decimals; every other currency uses formatMoney's
                    // default.
                    if (currency.display_name == "GoC" || currency.display_name == "VIB")
                        findViewById<TextView>(R.id.currency_value).text = formatMoney(
                            value, decimalPlaces = 4
                        )
                    else
                        findViewById<TextView>(R.id.currency_value).text = formatMoney(value)
                    findViewById<TextView>(R.id.currency_value).alpha = 1f
                } else {
                    // Loading state: the progress bar is visible, and the arrow and value stay
                    // hidden until a rebind has a price or an error flag.
                    findViewById<ProgressBar>(R.id.progress_bar).alpha = 1f
                    findViewById<ImageView>(R.id.currency_trend_arrow).alpha = 0f
                    findViewById<TextView>(R.id.currency_value).alpha = 0f

                    // Keep fetching the price until it arrives or too many attempts failed
                    var retries = 0
                    // Failures pass the check while retries counts from 0 to 5. A price that never
                    // arrives therefore costs seven requests and six one-second waits before the
                    // error flag is set.
                    while (true) {
                        try {
                            val res =
                                ElipayApi.exchange.converter(currency.id, 0, "1")
                            // If the list was replaced while the request ran and another currency
                            // now sits at this position, the price is dropped, since it would be
                            // read as that currency's.
                            if (currencies.getOrNull(position) != currency) break
                            // Stored under the bound position, the key this row's bind reads.
                            values.put(position, res.price.toDouble())
                            notifyItemChanged(position)
                            break
                        } catch (e: CancellationException) {
                            break
                        } catch (e: Exception) {
                            if (currencies.getOrNull(position) != currency) break
                            if (retries > 5) {
                                // The flag makes the next bind show the unavailable text instead
                                // of fetching again.
                                errorFlags.put(position, true)
                                notifyItemChanged(position)
                                break
                            }
                            delay(1000)
                            retries++
                            Timber.e(e)
                        }
                    }
                }
            }
        }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        return MainViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_crypto_value, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return currencies.size
    }
}
