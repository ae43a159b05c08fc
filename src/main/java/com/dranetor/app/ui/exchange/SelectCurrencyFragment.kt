/*
 * Shows a list of crypto currencies and hands the chosen one to a listener when the next button is
 * pressed. The list is set up inside launchSafe, where currencies are read from GlobalStorage and
 * filtered. Tapping an item only stores it and tints the next button. Pressing next passes the
 * stored currency to the nearest OnCurrencySelectedListener found among the parent fragments, the
 * activity or the context, and until an item is tapped the press does nothing.
 */
package com.dranetor.app.ui.exchange

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.Button
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.getStatusBarHeight

class SelectCurrencyFragment() : CoroutineAwareFragment() {
    override val layoutId: Int? = R.layout.fragment_currency_selector
    private val adapter = CurrencyListAdapter()

    private var selectedCurrency: Currency? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val title = requireView().findViewById<TextView>(R.id.title_text)
        val titleParams = title.layoutParams as ViewGroup.MarginLayoutParams
        // Pushes the title below the status bar by adding the bar's height to the layout's own
        // margin, e.g. 16 + 24 = 40 px; with no activity attached it adds 0.
        titleParams.topMargin = titleParams.topMargin + (activity?.getStatusBarHeight() ?: 0)
        title.layoutParams = titleParams

        launchSafe {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.currency_list)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            // Keeps only active crypto currencies and drops the three listed display names, so an
            // inactive or non-crypto currency never appears in the list.
            val currencies = GlobalStorage.getCurrencies().filter {
                it.crypto && !it.display_name.equals("EUR")
                        && !it.display_name.equals("ELI")
                        && !it.display_name.equals("GoCG")
                        && it.active
            }
            adapter.currencies = currencies
            // Preselects the index passed in the arguments; a missing bundle and a missing key
            // both yield -1.
            adapter.selectItem(arguments?.getInt("selectedCurrency", -1) ?: -1)
            // Only records the tap and tints the next button; the listener is not called here but
            // later, from the next button.
            adapter.itemClickListener = { currency ->
                selectedCurrency = currency

                val nextButton = requireView().findViewById<Button>(R.id.next_button)
                nextButton.backgroundTintList = ColorStateList.valueOf(requireContext().getColorCompat(R.color.greenyBlue))
            }

            requireView().findViewById<Button>(R.id.next_button).setOnClickListener {
                // With nothing tapped yet selectedCurrency is null and the press is ignored.
                selectedCurrency?.let { currency ->
                    // Look for the listener among the parent fragments, else fall back to the activity or context
                    var parent: Fragment? = parentFragment
                    var listener: OnCurrencySelectedListener? = null
                    while (true) {
                        if (parent is OnCurrencySelectedListener) {
                            listener = parent
                            break
                        }
                        parent = parent?.parentFragment
                        // Keep climbing while there is a parent fragment to test.
                        // Otherwise try the activity, then the context.
                        if (parent != null) {
                            continue
                        }
                        // Reached once the fragment chain runs out; if neither the activity nor
                        // the context implements the listener, listener stays null and the
                        // selection is dropped.
                        listener = activity as? OnCurrencySelectedListener ?: context as? OnCurrencySelectedListener
                        break
                    }
                    listener?.onCurrencySelected(currency)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
