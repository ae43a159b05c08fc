/*
 * Shows a paged list of the user's transactions that can be narrowed by one action type and one
 * crypto currency. The list reloads when the filters change, when a local "TRANSACTIONS_UPDATED"
 * broadcast arrives, or when the user comes back with a "paymentDone" marker on ScreenStack. The
 * adapter fetches each page through loadTransactions, which reads the filter lists at the moment
 * it is called, so the lists must be replaced before refresh runs. Choices made in FilterDialog
 * come back through onResult, keyed by category name. The broadcast receiver is registered in
 * onViewCreated and unregistered in onDestroyView.
 */
package com.dranetor.app.ui.main.wallet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.core.view.GestureDetectorCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.ScreenStack
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.PaginatedResponse
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.api.transaction.Transaction
import com.dranetor.app.peekSafe
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.TransactionDetailsActivity

class TransactionHistoryFragment : CoroutineAwareFragment(), FilterCallback {
    override val layoutId = R.layout.fragment_transaction_history

    /**
     * Both lists are replaced as a whole and never changed in place; the value of each item is
     * sent to the API as a filter.
     */
    private var selectedActionFilters: ArrayList<FilterItem> = arrayListOf()
    private var selectedCurrencies: ArrayList<FilterItem> = arrayListOf()

    /**
     * Set inside launchSafe in onViewCreated; showFilterDialog and the currency branch of
     * updateFilterLabels read it, so they must run after that assignment.
     */
    private lateinit var currencies: ArrayList<Currency>

    /**
     * The adapter asks for pages by calling loadTransactions.
     */
    val transactionAdapter = TransactionAdapter(
        this,
        ::loadTransactions
    )

    private val transactionsUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, data: Intent) {
            transactionAdapter.refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from a completed payment: consume the marker and reload the list
        if(ScreenStack.stack.peekSafe() == "paymentDone") {
            ScreenStack.stack.pop()
            transactionAdapter.refresh()
        }
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(transactionsUpdatedReceiver)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Removes a leftover "paymentDone" marker at creation, so the onResume that follows does
        // not run a second refresh.
        if(ScreenStack.stack.peekSafe() == "paymentDone") ScreenStack.stack.pop()

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            transactionsUpdatedReceiver,
            IntentFilter("TRANSACTIONS_UPDATED")
        )

        launchSafe {
            requireView().findViewById<RecyclerView>(R.id.transaction_list).layoutManager =
                LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.transaction_list).addItemDecoration(MonthHeaderDecoration(requireContext()))
            requireView().findViewById<RecyclerView>(R.id.transaction_list).adapter = transactionAdapter

            transactionAdapter.onItemClick = { transaction ->
                TransactionDetailsActivity.start(this, transaction)
            }

            // Only crypto currencies other than ELI are offered in the filter. The same list is
            // used to turn the selected currency ids back into names.
            currencies = GlobalStorage.getCurrencies()
                .filter { it.crypto && it.display_name != "ELI" }
                .let(::ArrayList)

            updateFilterLabels()
            requireView().findViewById<Button>(R.id.filter_button).setOnClickListener {
                // The button works as a toggle. With no filter active it opens the dialog;
                // otherwise it clears both filters, which matches the close icon that
                // updateFilterLabels shows.
                if (selectedActionFilters.isEmpty() && selectedCurrencies.isEmpty()) {
                    showFilterDialog()
                } else {
                    selectedActionFilters = arrayListOf()
                    selectedCurrencies = arrayListOf()
                    updateFilterLabels()
                }
            }

            val gestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    showFilterDialog()
                    return true
                }
            })

            // A tap on the label strip opens the dialog. The detector's return value decides
            // whether the touch is consumed.
            requireView().findViewById<HorizontalScrollView>(R.id.search_text_container).setOnTouchListener { _, event ->
                gestureDetector.onTouchEvent(event)
            }
        }
    }

    /**
     * The keys match the category names used in showFilterDialog; a missing key clears that
     * filter.
     */
    override fun onResult(selectedItems: Map<String, ArrayList<FilterItem>>) {
        selectedActionFilters = selectedItems["selectedActionFilters"] ?: arrayListOf()
        selectedCurrencies = selectedItems["selectedCurrencies"] ?: arrayListOf()
        updateFilterLabels()
    }

    /**
     * The page value is passed unchanged as the offset, with a fixed limit of 20. Action values
     * and currency ids are joined into one list, for example ["deposit", "3"].
     */
    suspend fun loadTransactions(page: Int): PaginatedResponse<Transaction> {
        return ElipayApi.transaction.getTransactions(
            limit = 20,
            offset = page,
            transactionFilters = selectedActionFilters.map { it.value } +
                    selectedCurrencies.map { it.value }
        )
    }

    fun updateFilterLabels() {
        if (selectedActionFilters.isEmpty() && selectedCurrencies.isEmpty()) {
            transactionAdapter.filterActive = false
            requireView().findViewById<TextView>(R.id.search_text).text =  getString(R.string.all) 
            requireView().findViewById<Button>(R.id.filter_button).backgroundTintList = null
            requireView().findViewById<Button>(R.id.filter_button).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_filter_icon, 0)
            requireView().findViewById<Button>(R.id.filter_button).text = getString(R.string.filter)
        } else {
            transactionAdapter.filterActive = true
            requireView().findViewById<TextView>(R.id.search_text).text =
                (selectedActionFilters.map { it.text } + selectedCurrencies.map { selectedCurrency -> currencies.first { it.id.toString() == selectedCurrency.value }.display_name }).joinToString(", ")
            requireView().findViewById<Button>(R.id.filter_button).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_close, 0, R.drawable.ic_filter_icon, 0)
            requireView().findViewById<Button>(R.id.filter_button).text = getString(R.string.filter)
            requireView().findViewById<Button>(R.id.filter_button).backgroundTintList = ColorStateList.valueOf(Color.parseColor("#e2f9fd"))
        }
        // Runs on both branches, so every change to the filters reloads the list.
        transactionAdapter.refresh()
    }

    private fun showFilterDialog() {
        FilterDialog.build {
            addCategory("selectedActionFilters", getString(R.string.by_action)) {
                addOption("purchase", getString(R.string.spot_purchases))
                addOption("deposit", getString(R.string.received_currencies))
                addOption("exchange_buy", getString(R.string.purchased_currencies))
                addOption("exchange_sell", getString(R.string.sold_currencies))
                addOption("transfer", getString(R.string.sent_currencies))
                addOption("withdrawal", getString(R.string.withdraws))
                limit = 1
            }
            addCategory("selectedCurrencies", getString(R.string.by_currency)) {
                addAll(currencies, { it.id.toString() }, { it.name })
                limit = 1
            }
            // Pre-selects the current choices so the dialog opens showing the active filters.
            putItems("selectedActionFilters", selectedActionFilters)
            putItems("selectedCurrencies", selectedCurrencies)
        }.show(childFragmentManager, null)
    }
}
