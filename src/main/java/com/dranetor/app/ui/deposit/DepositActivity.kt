/*
 * Shows a deposit screen for one currency: a wallet address from ElipayApi.wallet.create, its QR
 * code, a minimum-amount line and copy, share and how-to buttons. onCreate uses the Currency
 * passed as the "currency" extra. Without one, it opens BalancePickerActivity and builds the
 * screen from the Balance that comes back in its result handler. buildUi inflates the layout and
 * wires copy and share, and must run before updateData, which fills the views. The address field
 * is shared by updateData and the click listeners.
 */
package com.dranetor.app.ui.deposit

import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle

import com.dranetor.app.R
import com.dranetor.app.api.Analytics
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.balance.Balance
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.ui.BalancePickerActivity
import com.dranetor.app.ui.CoroutineAwareActivity
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import kotlinx.android.synthetic.main.activity_deposit.*

import net.glxn.qrgen.android.QRCode

class DepositActivity : CoroutineAwareActivity() {
    /**
     * Lets buildUi inflate and wire the layout only once, whichever path in onCreate reaches it.
     */
    private var uiBuilt = false

    private fun buildUi() {
        if (uiBuilt) return

        setContentView(R.layout.activity_deposit)

        this.copy_button.setOnClickListener {
            val clipboard =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Crypto Address", address)
            clipboard.setPrimaryClip(clip)
            // Fades the container in over 300 ms; the second animator starts at the same time but
            // waits 3000 ms before fading it back to 0, so it shows for about three seconds.
            val animator = ObjectAnimator.ofFloat(this.copy_button_container, "alpha", 1f)
            animator.setDuration(300)
            animator.start()
            val animator2 = ObjectAnimator.ofFloat(this.copy_button_container, "alpha", 0f)
            animator2.setStartDelay(3000)
            animator2.setDuration(300)
            animator2.start()
        }

        this.share_button.setOnClickListener {
            val shareIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, address)
            }
            val chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using))
            startActivity(chooserIntent)
        }

        uiBuilt = true
    }

    /**
     * Keeps its initial value until updateData's wallet fetch returns, and copy and share read it
     * at click time.
     */
    var address = ""

    var minimumAmount = ""

    /**
     * The wallet is fetched inside launchSafe before any view is touched, so the how-to listener
     * and all texts appear only after the fetch returns.
     */
    private fun updateData(currency: Currency) = launchSafe {
        val wallet = ElipayApi.wallet.create(currency.id)

        this.howto_button.setOnClickListener {
            HowToDepositDialogFragment.newInstance(currency).show(supportFragmentManager, "HOW_TO_DIALOG")
        }

        address = wallet.address

        this.title_text.text = getString(R.string.receive_currency, currency.name)

        // Fixed lookup by display_name, and any unlisted name falls to "0.0"; for example "BTC"
        // gives "0.0002".
        minimumAmount = when (currency.display_name) {
            "BTC" -> "0.0002"
            "LTC" -> "0.03"
            "BCH" -> "0.005"
            "ETH" -> "0.005"
            "BNB" -> "0.1"
            "XTZ" -> "0.5"
            "ELI" -> "150"
            "GoC" -> "100"
            "VIB" -> "100"
            "GoCG" -> "100"
            else -> "0.0"
        }

        // EUR has no entry above and would otherwise show 0.0, so its minimum line is blanked.
        if (currency.display_name == "EUR"){
            this.text_minimum_ammount.text = ""
        } else {
            this.text_minimum_ammount.text = getString(R.string.minimum_ammount,minimumAmount,currency.display_name)

        }

        this.wallet_title.text = getString(R.string.currency_wallet_address, currency.name)
        this.wallet_address.text = this.address

        // Encoded with zero margin and error correction level H, sized to the image view's
        // measured width and height.
        this.qrcode_image.setImageBitmap(QRCode.from(address).let {
            it.withHint(EncodeHintType.MARGIN, 0)
            it.withErrorCorrection(ErrorCorrectionLevel.H)
            it.withSize(
                this.qrcode_image.measuredWidth,
                this.qrcode_image.measuredHeight
            )
            it.bitmap()
        })
        // EUR and GoCG get fixed icons and their own how-to text. Other currencies use their own
        // icon, tinted with currency.color except for ELI.
        if (currency.display_name == "EUR") {
            this.qr_currency_icon.setImageResource(R.drawable.euro_icon_black)
            this.howto_button.setText(R.string.how_to_receive_funds)
        } else if (currency.display_name == "GoCG") {
            this.qr_currency_icon.setImageResource(R.drawable.ic_goc_gift)
            this.howto_button.setText(R.string.How_to_claim_or_receive_it)
        }else {
            this.qr_currency_icon.setImageResource(currency.icon)
            if (currency.display_name != "ELI") {
                this.qr_currency_icon.imageTintList = ColorStateList.valueOf(currency.color)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.logEvent("deposit_clicked")

        // Null when start was called without a currency, which leads to the balance picker below.
        val currency = intent.getParcelableExtra<Currency>("currency")

        // The activity finishes unless resultCode is 0 and the data carries a "balance" extra.
        registerActivityResultHandler(1) { resultCode, resultData ->
            launchSafe {
                if (resultCode != 0) {
                    finish()
                    return@launchSafe
                }

                if (resultData == null) {
                    finish()
                    return@launchSafe
                }

                val balance = resultData.getParcelableExtra<Balance>("balance")
                if (balance == null) {
                    finish()
                    return@launchSafe
                }

                // Must come before updateData, which writes into views of the inflated layout.
                buildUi()

                val currency1 = balance.requireCurrency()
                updateData(currency1)

                val currency2 = balance.requireCurrency()
                // This note dialog is shown only on the picker path, not when a currency was
                // passed in.
                DepositNoteDialog.newInstance(currency2).show(supportFragmentManager, null)
            }
        }

        if (currency == null) {
            BalancePickerActivity.start(this, 0)
        } else {
            buildUi()
            updateData(currency)
        }
    }

    companion object {
        /**
         * Leaving currency null makes onCreate open the balance picker.
         */
        fun start(context: Context, currency: Currency? = null) {
            val intent = Intent(context, DepositActivity::class.java).apply {
                putExtra("currency", currency)
            }
            context.startActivity(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // Safe call, because on the picker path the layout may not be inflated yet.
        copy_info_button?.startBlur()
    }

    override fun onStop() {
        super.onStop()
        copy_info_button?.pauseBlur()
    }
}
