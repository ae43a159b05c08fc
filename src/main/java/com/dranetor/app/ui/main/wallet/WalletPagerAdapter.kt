/*
 * Provides the two pages of a ViewPager2. Position 0 is the currency list and any other position
 * is the transaction history. Both fragments get the same arguments bundle given to the adapter,
 * which may be null.
 */
package com.dranetor.app.ui.main.wallet

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class WalletPagerAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    private val arguments: Bundle?
) : FragmentStateAdapter(fragmentManager, lifecycle) {
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            CurrencyListFragment().apply { arguments = this@WalletPagerAdapter.arguments }
        } else {
            TransactionHistoryFragment().apply { arguments = this@WalletPagerAdapter.arguments }
        }
    }
}
