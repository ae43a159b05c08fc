/*
 * Builds the detail screen for one wallet balance. The Balance comes from the intent and drives
 * the header, the buy and sell buttons and a list of action rows. onCreate runs inside launchSafe:
 * it reads the balance, fetches the KYC status once and sets the layout. It then branches on the
 * currency's display_name: "EUR", "GoCG" or any other. The shared actions list gives one row per
 * CurrencyAction. Every gated path checks canUseElipay; when that fails it opens KycStatusActivity
 * if verification_in_progress is set, and otherwise shows UnlockKycDialog.
 */
package com.dranetor.app.ui.exchange

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.core.widget.TextViewCompat
import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.components.Button
import com.dranetor.app.ui.deposit.DepositActivity
import com.dranetor.app.ui.deposit.DepositNoteDialog
import com.dranetor.app.ui.deposit.SepaDepositActivity
import com.dranetor.app.ui.deposit.card.CreditCardDepositActivity
import com.dranetor.app.ui.kyc.KycStatusActivity
import com.dranetor.app.ui.kycNew.UnlockKycDialog
import com.dranetor.app.ui.main.wallet.BuyCryptoDialog
import com.dranetor.app.ui.send.SendActivity
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.KycTier
import com.dranetor.app.util.canUseElipay
import com.dranetor.app.util.dp
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.formatCurrency
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.setLightStatusBar
import com.dranetor.app.util.sp

/**
 * All views are created inside the coroutine started in onCreate, so the layout exists only once
 * that block reaches setContentView.
 */
class CurrencyInfoActivity : CoroutineAwareActivity() {

    /**
     * Entries are ordered receive, send, withdraw. onCreate removes index 2 for EUR, so adding an
     * entry before withdraw would change which row is dropped. Each action starts its own
     * launchSafe block and reads the KYC status again at click time, instead of using the value
     * captured in onCreate.
     */
    val actions = mutableListOf(
        CurrencyAction(
            icon = R.drawable.ic_receive_wallet,
            text = R.string.receive_currency,
            subText = R.string.to_my_elly_wallet,
            enabled = { true },
            action = { balance -> launchSafe {
                // The currency is resolved before the KYC check, so the same value reaches both
                // DepositNoteDialog and DepositActivity.
                val currency = balance.requireCurrency()
                val kycStatus = GlobalStorage.getKycStatus()
                if (kycStatus.canUseElipay()) {
                    val dialog = DepositNoteDialog.newInstance(currency)
                    // DepositActivity opens only from the dialog's close callback, so the note is
                    // always shown before the deposit screen.
                    dialog.onCloseCallback = {
                        DepositActivity.start(this@CurrencyInfoActivity, currency)
                    }
                    dialog.show(supportFragmentManager, null)
                } else {
                    // The status is fetched again here, and only verification_in_progress is read.
                    // It chooses between the verification status screen and the unlock dialog.
                    val kycStatus1 = GlobalStorage.getKycStatus()
                    if (kycStatus1.verification_in_progress){
                        KycStatusActivity.start(
                            this@CurrencyInfoActivity,
                            KycTier.VERIFICATION,
                        )
                    }
                    else{
                        UnlockKycDialog().show(supportFragmentManager, null)
                    }
                }
            }}
        ),
        CurrencyAction(
            icon = R.drawable.ic_send_wallet,
            text = R.string.send_currency,
            subText = R.string.to_any_elly_wallet,
            enabled = {
                it.amount.toDouble() > 0
            },
            action = { balance -> launchSafe {
                val kycStatus = GlobalStorage.getKycStatus()
                if (kycStatus.canUseElipay()) {
                    // The amount is checked again because a row stays clickable even when its
                    // enabled predicate returns false. For example, an amount of 0 becomes 0.0,
                    // skips SendActivity and falls through to the purchase options below.
                    if (balance.amount.toDouble() > 0) {
                        SendActivity.start(this@CurrencyInfoActivity, balance)
                    } else {
                        // With a zero balance, a GoCG wallet opens nothing further. Other
                        // currencies are offered a purchase route chosen by
                        // AppPrefs.canUseCreditCard.
                        if (balance.getCurrency()?.display_name=="GoCG"){

                        }else if (!AppPrefs.canUseCreditCard){
                            // When card use is off, the user is sent to the SEPA unlock dialog
                            // instead of BuyCryptoDialog.
                            UnlockSepaDialog().show(supportFragmentManager,null)
                        }
                        else{
                            BuyCryptoDialog.newInstance(balance.requireCurrency()).show(supportFragmentManager, null)
                        }


                    }
                } else {
                    val kycStatus1 = GlobalStorage.getKycStatus()
                    if (kycStatus1.verification_in_progress){
                        KycStatusActivity.start(
                            this@CurrencyInfoActivity,
                            KycTier.VERIFICATION,
                        )
                    }
                    else{
                        UnlockKycDialog().show(supportFragmentManager, null)
                    }
                }
            }}
        ),
        CurrencyAction(
            icon = R.drawable.ic_withrawal_wallet,
            text = R.string.withdraw,
            subText = R.string.to_an_external_wallet,
            enabled = {
                it.amount.toDouble() > 0
            },
            action = { balance -> launchSafe {
                val kycStatus = GlobalStorage.getKycStatus()
                if (kycStatus.canUseElipay()) {
                    if (balance.amount.toDouble() > 0) {
                        // The same SendActivity serves both send and withdraw; only the withdraw
                        // flag differs.
                        SendActivity.start(this@CurrencyInfoActivity, balance, withdraw = true)
                    } else {
                        // Same zero-balance routing as the send action: GoCG does nothing,
                        // otherwise canUseCreditCard picks UnlockSepaDialog or BuyCryptoDialog.
                        if (balance.getCurrency()?.display_name=="GoCG"){

                        }else if (!AppPrefs.canUseCreditCard){
                            UnlockSepaDialog().show(supportFragmentManager,null)
                        }else{
                            BuyCryptoDialog.newInstance(balance.requireCurrency()).show(supportFragmentManager, null)
                        }
                    }
                } else {
                    val kycStatus1 = GlobalStorage.getKycStatus()
                    if (kycStatus1.verification_in_progress){
                        KycStatusActivity.start(
                            this@CurrencyInfoActivity,
                            KycTier.VERIFICATION,
                        )
                    }
                    else{
                        UnlockKycDialog().show(supportFragmentManager, null)
                    }
                }
            }}
        ),
    )

    companion object {
        // Returns silently when context is null. The balance is stored as a parcelable under
        // "balance", the key onCreate reads back. If the two keys drift apart, onCreate throws.
        fun start(context: Context?, balance: Balance) {
            if (context == null) return
            val intent = Intent(context, CurrencyInfoActivity::class.java).apply {
                putExtra("balance", balance)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchSafe {

            // A missing extra throws. A balance whose getCurrency returns null ends the block
            // before setContentView, so no views are built.
            val balance = intent.getParcelableExtra<Balance>("balance")
                ?: throw Exception("intent balance is required")
            val currency = balance.getCurrency() ?: return@launchSafe
            // This status is read once and captured by the buy and sell listeners below. Those
            // buttons therefore act on the status from when the screen opened, unlike the action
            // rows.
            val kycStatus = GlobalStorage.getKycStatus()

            // The status bar setup runs before setContentView, and the currency icon's top margin
            // is extended further down to match.
            extendUnderStatusBar()
            setLightStatusBar(true)
            setContentView(R.layout.activity_currency_info)

            // Requests one more layout pass 10 ms after the content is set. The container is
            // looked up again inside the posted callback.
            findViewById<ConstraintLayout>(R.id.main_container).postDelayed({
                findViewById<ConstraintLayout>(R.id.main_container).requestLayout()
            }, 10)

            // EUR drops the withdraw row, hides sell, and points buy at deposit options rather
            // than a crypto purchase.
            if (currency.display_name == "EUR") {
                actions.removeAt(2)

                findViewById<Button>(R.id.sell_button).apply {
                    visibility = View.GONE
                }

                findViewById<Button>(R.id.buy_button).apply {
                    setOnClickListener {


                        // Routing works as follows. canUseElipay with card use on shows a dialog
                        // offering card or SEPA. canUseElipay with card use off goes straight to
                        // SEPA. If canUseElipay fails, the KYC route is taken whatever the card
                        // setting.
                        if (kycStatus.canUseElipay()&& AppPrefs.canUseCreditCard) {
                            val dialog = BuyEuroTokenDialog()
                            dialog.onCardClick = {
                                CreditCardDepositActivity.start(this@CurrencyInfoActivity)
                            }
                            dialog.onSepaClick = {
                                SepaDepositActivity.launch(this@CurrencyInfoActivity)
                            }
                            dialog.show(supportFragmentManager, null)
                        }else if (!AppPrefs.canUseCreditCard && kycStatus.canUseElipay()){
                            SepaDepositActivity.launch(this@CurrencyInfoActivity)
                        }
                         else {
                            if (kycStatus.verification_in_progress){
                                KycStatusActivity.start(
                                    this@CurrencyInfoActivity,
                                    KycTier.VERIFICATION,
                                )
                            }
                            else{
                                UnlockKycDialog().show(supportFragmentManager, null)
                            }
                        }
                    }

                    // The button label is formatted with currency.name as its argument.
                    text = getString(R.string.buy_currency, currency.name)
                }

                findViewById<ImageView>(R.id.currency_icon).setImageResource(R.drawable.euro_icon_black)
                // For EUR, the balance line shows a fixed "Euro Token" label through in_currency
                // instead of a formatted amount.
                findViewById<TextView>(R.id.currency_balance).text = getString(R.string.in_currency, "Euro Token")

            }
            else if (currency.display_name == "GoCG"){

                // GoCG shows no buy or sell button, only its icon and formatted balance.
                findViewById<Button>(R.id.buy_button).apply {
                    visibility = View.GONE
                }

                findViewById<Button>(R.id.sell_button).apply {
                    visibility = View.GONE
                }
                findViewById<ImageView>(R.id.currency_icon).setImageResource(R.drawable.ic_goc_gift)
                val balance1 = formatCurrency(balance.amount.toDouble(), currency).toString()
                findViewById<TextView>(R.id.currency_balance).text = balance1
            }

            else {
                // For all other currencies, buy opens BuyCryptoActivity for this currency once
                // canUseElipay passes.
                findViewById<Button>(R.id.buy_button).setOnClickListener {
                    if (kycStatus.canUseElipay()) {
                        BuyCryptoActivity.launch(this@CurrencyInfoActivity, currency = currency)
                    } else {
                        if (kycStatus.verification_in_progress){
                            KycStatusActivity.start(
                                this@CurrencyInfoActivity,
                                KycTier.VERIFICATION,
                            )
                        }
                        else{
                            UnlockKycDialog().show(supportFragmentManager, null)
                        }
                    }
                }

                // The sell button's behaviour depends on the amount at screen open. A positive
                // amount opens SellCryptoActivity; zero turns the button into a purchase entry
                // point.
                if (balance.amount.toDouble() > 0) {
                    findViewById<Button>(R.id.sell_button).setOnClickListener {
                        if (kycStatus.canUseElipay()) {
                            SellCryptoActivity.start(this@CurrencyInfoActivity,balance)
                        } else {

                            if (kycStatus.verification_in_progress){
                                KycStatusActivity.start(
                                    this@CurrencyInfoActivity,
                                    KycTier.VERIFICATION,
                                )
                            }
                            else{
                                UnlockKycDialog().show(supportFragmentManager, null)
                            }                        }
                    }
                } else {
                    // With nothing to sell, the button is restyled with a fixed background tint
                    // and white text. Its click offers UnlockSepaDialog or BuyCryptoDialog, chosen
                    // the same way as in the action rows.
                    findViewById<Button>(R.id.sell_button).apply {
                        setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d8f1f2")))
                        textColor = ColorStateList.valueOf(Color.parseColor("#FFFFFF"))
                    }
                    findViewById<Button>(R.id.sell_button).setOnClickListener {
                        if (kycStatus.canUseElipay()) {
                            if (!AppPrefs.canUseCreditCard){
                                UnlockSepaDialog().show(supportFragmentManager,null)
                            }else{
                                BuyCryptoDialog.newInstance(currency).show(supportFragmentManager, null)
                            }

                        } else {

                            if (kycStatus.verification_in_progress){
                                KycStatusActivity.start(
                                    this@CurrencyInfoActivity,
                                    KycTier.VERIFICATION,
                                )
                            }
                            else{
                                UnlockKycDialog().show(supportFragmentManager, null)
                            }                        }
                    }
                }
                // Only this branch sets the icon from currency.icon; EUR and GoCG use fixed
                // drawables.
                findViewById<ImageView>(R.id.currency_icon).setImageResource(currency.icon)

                // The ELI icon keeps its own colours; every other currency icon is tinted with
                // currency.color.
                if(currency.display_name!= "ELI"){
                    findViewById<ImageView>(R.id.currency_icon).setImageTintList(ColorStateList.valueOf(currency.color))
                }
                val balanceText = formatCurrency(balance.amount.toDouble(), currency).toString()
                findViewById<TextView>(R.id.currency_balance).text = balanceText
            }

            // These header fields are filled for every branch, using currency.infoIcon,
            // currency.name and balance.euro_amount.
            findViewById<ImageView>(R.id.currency_big_icon).setImageResource(currency.infoIcon)
            findViewById<TextView>(R.id.currency_name).text = getString(R.string.currency_wallet, currency.name)
            findViewById<TextView>(R.id.currency_euro_balance).text = formatMoney(balance.euro_amount)
            // The margin grows by the status bar height because the content is drawn beneath the
            // status bar.
            findViewById<ImageView>(R.id.currency_icon).updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin += getStatusBarHeight()
            }

            // Rows are inflated with the list as parent and attachToRoot false, so they get its
            // layout params, and are added explicitly afterwards. For EUR this loop sees two
            // actions, for other currencies three.
            for (action in actions) {
                val item =
                    LayoutInflater.from(this@CurrencyInfoActivity).inflate(
                        R.layout.list_item_currency_action,
                        findViewById<LinearLayout>(R.id.action_list),
                        false
                    )

                item.findViewById<ImageView>(R.id.action_icon)
                    .setImageResource(action.icon)

                // Each action's text resource takes currency.name as a format argument.
                item.findViewById<TextView>(R.id.action_text).text = getString(action.text, currency.name)

                item.findViewById<TextView>(R.id.action_subtext).setText(action.subText)

                // enabled is evaluated once, against the balance from the intent. A disabled row
                // gets alpha 0.3 on its icon and arrow, and its main text takes the subtext
                // colour. The click listener is still attached.
                val enabled = action.enabled.invoke(balance)
                if (!enabled) {
                    item.findViewById<ImageView>(R.id.action_icon).alpha = 0.3F
                    item.findViewById<TextView>(R.id.action_text).setTextColor(item.findViewById<TextView>(R.id.action_subtext).currentTextColor)
                    item.findViewById<ImageView>(R.id.action_arrow).alpha = 0.3F
                }

                // Every click passes the balance captured at screen open, so the actions see that
                // amount, not a refreshed one.
                item.setOnClickListener {
                    action.action.invoke(balance)
                }

                findViewById<LinearLayout>(R.id.action_list).addView(item)
            }

            // EUR and GoCG each get two text views appended after the action rows: a bold heading,
            // then a body paragraph. Only the body string differs between them.
            if (currency.display_name == "EUR") {
                findViewById<LinearLayout>(R.id.action_list).addView(
                    AppCompatTextView(this@CurrencyInfoActivity).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            // dp and sp convert these values for the device density; the sp line
                            // height is truncated to an Int for TextViewCompat.setLineHeight.
                            topMargin = 40.dp
                            leftMargin = 24.dp
                            rightMargin = 24.dp
                        }
                        TextViewCompat.setLineHeight(this, 21.sp.toInt())
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setTextSize(18F)
                        setTextColor(Color.BLACK)
                        letterSpacing = 0.033F
                        text = getString(R.string.currency_facts)
                    }
                )

                findViewById<LinearLayout>(R.id.action_list).addView(
                    AppCompatTextView(this@CurrencyInfoActivity).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            // The body sits 11 dp below the heading and uses the same side
                            // margins, 15 sp text and a 25 sp line height.
                            topMargin = 11.dp
                            leftMargin = 24.dp
                            rightMargin = 24.dp
                        }
                        TextViewCompat.setLineHeight(this, 25.sp.toInt())
                        setTextSize(15F)
                        setTextColor(Color.BLACK)
                        letterSpacing = 0.043F
                        text = getString(R.string.euro_token_info)
                    }
                )
            } else if (currency.display_name == "GoCG") {
                // The GoCG heading repeats the EUR heading's styling and currency_facts text.
                findViewById<LinearLayout>(R.id.action_list).addView(
                    AppCompatTextView(this@CurrencyInfoActivity).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = 40.dp
                            leftMargin = 24.dp
                            rightMargin = 24.dp
                        }
                        TextViewCompat.setLineHeight(this, 21.sp.toInt())
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setTextSize(18F)
                        setTextColor(Color.BLACK)
                        letterSpacing = 0.033F
                        text = getString(R.string.currency_facts)
                    }
                )

                findViewById<LinearLayout>(R.id.action_list).addView(
                    AppCompatTextView(this@CurrencyInfoActivity).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = 11.dp
                            leftMargin = 24.dp
                            rightMargin = 24.dp
                        }
                        TextViewCompat.setLineHeight(this, 25.sp.toInt())
                        setTextSize(15F)
                        setTextColor(Color.BLACK)
                        letterSpacing = 0.043F
                        // Only this string differs from the EUR body, which shows euro_token_info.
                        text = getString(R.string.Claim_it_as_a_reward)
                    }
                )
            }
        }
    }
}
