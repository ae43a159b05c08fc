/*
 * Shows the wallet's crypto, EUR and gift balances with the total euro value of all balances, and
 * wires the buy and gift buttons. On resume it first shows the balances saved in the fragment's
 * arguments, then loads the KYC status, balances and currency list. It splits the balances by
 * display name into the two adapters and the gift field. On pause it packs the current balances
 * and total into a bundle, which it hands to MainActivity.saveState and merges into the parent
 * fragment's arguments.
 */
package com.dranetor.app.ui.main.wallet

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.exchange.CurrencyInfoActivity
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.util.animateFloat
import com.dranetor.app.util.dp
import com.dranetor.app.util.formatMoney

class CurrencyListFragment : CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_currency_list

    /**
     * Both adapters are created with the fragment and kept when the view is recreated;
     * onViewCreated attaches them to the lists and loadData replaces their balances.
     */
    private val cryptoAdapter = CryptoCurrencyAdapter(this@CurrencyListFragment)
    private val stableAdapter = StableCurrencyAdapter(this@CurrencyListFragment)

    /**
     * Sum of euro_amount over every loaded balance, including the EUR and gift ones, not only the
     * crypto balances.
     */
    private var totalCryptoValue = 0.0

    /**
     * Read by GiftContainerClickListener at click time; stays null until the arguments or a load
     * supply a balance named GoCG.
     */
    var giftBalance: Balance? = null
        private set

    // Shows the balances kept in the arguments before fresh data arrives
    private fun restoreState() {

        val cryptoBalances = arguments?.getParcelableArrayList<Balance>("cryptoBalances")
        cryptoAdapter.balances = cryptoBalances ?: emptyList()

        val stableBalances = arguments?.getParcelableArrayList<Balance>("stableBalances")
        stableAdapter.balances = stableBalances ?: emptyList()

        giftBalance = arguments?.getParcelable<Balance>("giftBalance")

        totalCryptoValue = arguments?.getDouble("totalValue", 0.0) ?: 0.0

        // The content is revealed early only when both lists are non-empty; otherwise the progress
        // bar stays until loadData finishes.
        if (cryptoAdapter.balances.isNotEmpty() && stableAdapter.balances.isNotEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.main_content).alpha = 1f
            requireView().findViewById<ProgressBar>(R.id.progress_bar).alpha = 0f
        }

        requireView().findViewById<TextView>(R.id.total_crypto_value).apply {
            text = formatMoney(totalCryptoValue)

            // A zero total keeps the layout's default text color; only a positive total turns it
            // black.
            if (totalCryptoValue > 0.0) {
                setTextColor(Color.BLACK)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // restoreState runs before loadData so saved balances show while the network calls are
        // pending; both call requireView, which throws if the view is gone by the time they run.
        launchSafe {
            restoreState()
            loadData()
        }
    }

    // Saves the loaded balances for the next time the screen is shown
    override fun onPause() {
        super.onPause()

        // A null giftBalance is stored as a null entry; the lists are copied into ArrayList
        // because putParcelableArrayList takes that type.
        val bundle = bundleOf(
            "giftBalance" to giftBalance,
            "totalValue" to totalCryptoValue,
        ).apply {
            putParcelableArrayList("cryptoBalances", ArrayList(cryptoAdapter.balances))
            putParcelableArrayList("stableBalances", ArrayList(stableAdapter.balances))
        }

        (context as? MainActivity)?.apply {
            saveState(R.id.nav_transactions, bundle)
        }
        // putAll overwrites these four keys in the parent's arguments; nothing happens when there
        // is no parent or it has no arguments.
        parentFragment?.arguments?.putAll(bundle)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.crypto_currency_list).apply {
            // Crypto balances go in a two-column grid with 16dp spacing, while EUR balances use a
            // single vertical list.
            layoutManager = GridLayoutManager(context, 2)
            addItemDecoration(GridSpacingItemDecoration(16f.dp))
            adapter = cryptoAdapter
        }

        requireView().findViewById<RecyclerView>(R.id.stable_currency_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = stableAdapter
        }

        // Both lists open the same detail screen for the tapped balance.
        cryptoAdapter.onBalanceClick = { balance ->
            CurrencyInfoActivity.start(context, balance)
        }

        stableAdapter.itemClickListener = { balance ->
            CurrencyInfoActivity.start(context, balance)
        }
    }

    suspend fun loadData() {
        // The buy listener is replaced on each load so it carries the KYC status fetched here,
        // before the balances are requested.
        val kycStatus = GlobalStorage.getKycStatus()
        requireView().findViewById<Button>(R.id.buy_button).setOnClickListener(
            BuyButtonClickListener(this@CurrencyListFragment, kycStatus)
        )

        val balances = ElipayApi.balance.getBalances()

        // For balances worth 10.0, 5.5 and 0.0 euro the total is 15.5.
        totalCryptoValue = balances.sumOf { it.euro_amount }

        requireView().findViewById<TextView>(R.id.total_crypto_value).apply {
            text = formatMoney(totalCryptoValue)

            if (totalCryptoValue > 0.0) {
                setTextColor(Color.BLACK)
            }
        }

        val currencies = GlobalStorage.getCurrencies()

        cryptoAdapter.balances = (
            balances.filter {
                // A balance whose currency lookup gives null has a null name, so it passes both
                // checks and lands in the crypto list, never in the EUR list or the gift slot.
                it.getCurrency()?.display_name != "EUR" && it.getCurrency()?.display_name != "GoCG"
            }.sortedWith(CurrencyOrderComparator(currencies))
        )
        stableAdapter.balances = balances.filter { it.getCurrency()?.display_name == "EUR" }

        // find keeps the first GoCG balance; with none, giftBalance becomes null and the gift
        // amount text keeps whatever it showed before.
        giftBalance = balances.find { it.getCurrency()?.display_name == "GoCG" }
        giftBalance?.let { balance ->
            requireView().findViewById<TextView>(R.id.balance_amount).apply {
                text = formatMoney(balance.euro_amount)
                if (balance.euro_amount > 0.0) {
                    setTextColor(Color.BLACK)
                }
            }
        }

        requireView().findViewById<TextView>(R.id.currency_code).text = getString(R.string.in_currency, "GoCG")

        requireView().findViewById<ConstraintLayout>(R.id.goc_gift_container).setOnClickListener(
            GiftContainerClickListener(this@CurrencyListFragment)
        )

        // The progress bar is hidden at once while the content fades to full opacity over 300 ms.
        requireView().findViewById<ProgressBar>(R.id.progress_bar).alpha = 0f
        requireView().findViewById<LinearLayout>(R.id.main_content).animateFloat(
            "alpha", 300L, 1f
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
