/*
 * Runs the dashboard tab. onViewCreated wires the price list, the dialogs and the instant-buy
 * slider, and first shows any KYC status found in the "kycStatus" argument. Each onResume reloads
 * the crypto currencies, fetches a fresh KYC status and shows it; it may also open the reward
 * popup. showKycStatus keeps the status it last drew in kycStatus. onPause hands that status to
 * MainActivity.saveState under the same key, which is how it can come back as an argument on a
 * later visit.
 */
package com.dranetor.app.ui.main.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.profile.KycStatusResponse
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.components.InstantBuySlider
import com.dranetor.app.ui.exchange.BuyCryptoActivity
import com.dranetor.app.ui.kycNew.UnlockKycDialog
import com.dranetor.app.ui.main.MainActivity
import com.dranetor.app.ui.main.wallet.BuyCryptoDialog
import com.dranetor.app.ui.send.MailSentDialog
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.canUseElipay
import com.dranetor.app.util.launchAction
import com.dranetor.app.util.statusImage
import com.dranetor.app.util.statusSubtitle
import com.dranetor.app.util.statusTitle

/**
 * The nav_dashboard tab: KYC banner, crypto price list with trends, pay-at badge, how-to-buy and instant buy.
 */
class DashboardFragment : CoroutineAwareFragment() {
    override val layoutId = R.layout.fragment_dashboard

    /**
     * Each row click opens BuyCryptoDialog for that currency; the listener is set in
     * onViewCreated.
     */
    private val currencyAdapter = CurrencyValueAdapter(this)

    /**
     * Stays null until showKycStatus first runs; onPause then saves null under "kycStatus".
     */
    private var kycStatus: KycStatusResponse? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.crypto_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = currencyAdapter
        }
        currencyAdapter.clickListener = { currency ->
            BuyCryptoDialog.newInstance(currency).show(childFragmentManager, null)
        }

        requireView().findViewById<View>(R.id.pay_at_badge).setOnClickListener {
            PayAtGocDialog().show(childFragmentManager, null)
        }
        requireView().findViewById<View>(R.id.deposit_button).setOnClickListener {
            HowToBuyCryptoDialog().show(childFragmentManager, null)
        }

        // Instant buy opens the buy flow with the slider's preset index, behind the KYC gate of BuyCryptoDialog.
        val slider = requireView().findViewById<InstantBuySlider>(R.id.instant_buy_slider)
        // The preset amounts arrive asynchronously; a tap before then reads selectedAmount from
        // the slider as it stands.
        launchSafe { slider.amounts = GlobalStorage.getInstantAmountValues() }
        requireView().findViewById<View>(R.id.buy_button).setOnClickListener {
            launchSafe {
                // The status is fetched from GlobalStorage at tap time, not taken from the
                // kycStatus field, so the gate uses GlobalStorage's current value.
                if (GlobalStorage.getKycStatus().canUseElipay()) {
                    BuyCryptoActivity.launch(this@DashboardFragment, instantBuy = true, selectedAmount = slider.selectedAmount)
                } else {
                    UnlockKycDialog().show(childFragmentManager, null)
                }
            }
        }

        // Set by SendActivity after a transfer to an e-mail address.
        if (arguments?.getBoolean("showMailDialog") == true) {
            // Removing the flag stops the dialog from showing again when the view is rebuilt from
            // the same arguments.
            arguments?.remove("showMailDialog")
            MailSentDialog().show(childFragmentManager, null)
        }

        // The status kept from the last visit is shown until the fresh one arrives.
        arguments?.getParcelable<KycStatusResponse>("kycStatus")?.let(::showKycStatus)
    }

    override fun onResume() {
        super.onResume()
        launchSafe {
            // Only currencies flagged crypto are listed.
            currencyAdapter.currencies = GlobalStorage.getCurrencies().filter { it.crypto }

            // Drops the cached status so the next call fetches a fresh one instead of the value
            // kept from earlier.
            GlobalStorage.clear("kycStatus")
            val status = GlobalStorage.getKycStatus()
            // An account that has just become usable sees the KYC reward popup once.
            if (AppPrefs.kycStatus?.canUseElipay() == false && status.canUseElipay()) {
                KycEuroPopupActivity.launch(this@DashboardFragment)
            }
            // Stored only after the comparison above. On the first run AppPrefs.kycStatus is null,
            // so null == false fails and no popup shows, even for a usable account.
            AppPrefs.kycStatus = status
            showKycStatus(status)
        }
    }

    override fun onPause() {
        // The status is saved only when the host is a MainActivity.
        super.onPause()
        (context as? MainActivity)?.saveState(R.id.nav_dashboard, bundleOf("kycStatus" to kycStatus))
    }

    private fun showKycStatus(status: KycStatusResponse) {
        // Recorded before drawing so onPause saves the status now on screen.
        kycStatus = status
        val title = status.statusTitle(requireContext())
        requireView().findViewById<View>(R.id.kycLayout).apply {
            // Tiers without a title have no banner.
            visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
            // launchAction may return null; a tap on the banner then does nothing.
            val action = status.launchAction()
            setOnClickListener { action?.invoke(context) }
        }
        requireView().findViewById<TextView>(R.id.kycTitle).text = title
        requireView().findViewById<TextView>(R.id.kycSubtitle).text = status.statusSubtitle(requireContext())
        requireView().findViewById<ImageView>(R.id.kycStatusImage).setImageResource(status.statusImage)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result 1 from KycEuroPopupActivity: the user chose the stores.
        if (requestCode == 12 && resultCode == 1) {
            (activity as? MainActivity)?.openStoresWithEli()
        }
        // Called for every request code, not only the one handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
