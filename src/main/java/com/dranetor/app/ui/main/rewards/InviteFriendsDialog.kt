/*
 * Shows a referral link in a dialog, with buttons to copy it to the clipboard or share it through
 * the system chooser. The link is kept in the fragment arguments and read back when needed. When
 * the view is created, a coroutine started with launchSafe reads the referral reward config and
 * KYC status from GlobalStorage and picks one of two text and spacing layouts. Only after that
 * does it attach the copy, share and close listeners.
 */
package com.dranetor.app.ui.main.rewards

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.CoroutineAwareDialog
import com.dranetor.app.util.canUseElipay
import com.dranetor.app.util.dp
import com.dranetor.app.util.forId

class InviteFriendsDialog() : CoroutineAwareDialog() {
    // The link goes in the arguments so the dialog survives being recreated.
    constructor(link: String) : this() {
        arguments = Bundle().apply { putString("link", link) }
    }
    /**
     * Reads the link from the arguments on every access, and gives an empty string when none was
     * stored, as with the no-argument constructor.
     */
    val link: String get() = requireArguments().getString("link").orEmpty()
    override val viewLayoutId = R.layout.dialog_invite_friends

    override fun initView(view: View, savedInstanceState: Bundle?) {
        launchSafe {
            val referralReward = GlobalStorage.rewardConfig?.referral?.value
            // The reward is hidden when it is zero or the user cannot use the payment feature
            if (referralReward == null || referralReward.amount == 0.0 || !GlobalStorage.getKycStatus().canUseElipay()) {
                view.findViewById<TextView>(R.id.get).visibility = View.GONE
                view.findViewById<TextView>(R.id.reward_text).visibility = View.GONE
                view.findViewById<TextView>(R.id.friend_reward_text).text =
                    getString(R.string.Get_your_friends_in_on_the_action_and_enable_instant_and_free_transactions)
                // With the reward line hidden, the divider moves down to 54dp. Assigning
                // layoutParams back is what makes the view apply the changed margin.
                val params = view.findViewById<View>(R.id.divider).layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin = 54.dp
                view.findViewById<View>(R.id.divider).layoutParams = params
            } else {
                // There are two currency lookups. The display symbol comes from the currency of
                // the reward value, and the trailing symbol comes from the referral's own
                // currency_id. When either id is absent, -1 is passed, and a null result just
                // leaves that format argument null.
                val referralReward = GlobalStorage.getCurrencies().forId(GlobalStorage.rewardConfig?.referral?.value?.currency_id ?: -1)
                val referralCurrency = GlobalStorage.getCurrencies().forId(GlobalStorage.rewardConfig?.referral?.currency_id ?: -1)
                // The not-null assertions rely on the check above, which lets this branch run only
                // when the reward value was present. The amount is printed with Double.toString,
                // so 5.0 shows as "5.0".
                val referralRewardAmount = GlobalStorage.rewardConfig!!.referral!!.value!!.amount.toString()
                view.findViewById<TextView>(R.id.get).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.reward_text).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.reward_text).text =
                    getString(
                        R.string.__5_00_in_bch,
                        referralReward?.display_symbol,
                        referralRewardAmount,
                        referralCurrency?.symbol
                    )
                view.findViewById<TextView>(R.id.friend_reward_text).text =
                    getString(R.string.for_every_added_friend_who_registers_and_makes_a_purchase)
                val params = view.findViewById<View>(R.id.divider).layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin = 22.dp
                view.findViewById<View>(R.id.divider).layoutParams = params
            }

            // Copies the bare link as plain text, then shows a BlurDialog built over the current
            // dialog, with a fixed label and icon passed by bundle keys.
            view.findViewById<TextView>(R.id.button_copy).setOnClickListener {
                (activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).apply {
                    setPrimaryClip(ClipData.newPlainText("Referral code", link))
                }
                BlurDialog(
                    requireContext(),
                    dialog,
                    Bundle().apply {
                        putString("button_text", "Copied to clipboard")
                        putInt("button_drawable", R.drawable.ticker_icon)
                    }
                ).show()
            }
            // Shares the link inside the Referraltext string, with referral_title as the subject.
            view.findViewById<TextView>(R.id.share_button).setOnClickListener {
                val i = Intent(android.content.Intent.ACTION_SEND)
                i.setType("text/plain")
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.referral_title))
                i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.Referraltext, link))
                startActivity(Intent.createChooser(i, getString(R.string.share_using)))
            }
            view.findViewById<ImageView>(R.id.close_button).setOnClickListener {
                dismiss()
            }
        }
    }

    override fun releaseViews() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
