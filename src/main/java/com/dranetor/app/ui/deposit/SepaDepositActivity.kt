/*
 * Shows the bank details a user needs to send a SEPA transfer into their EURT balance, plus the
 * SEPA fee when the server reports one. onCreate first loads the EURT currency, its deposit fees
 * and the matching SEPA account inside launchSafe. Only after those calls finish does it set the
 * layout, so the screen has no content until then. Each detail is a row from buildInfoRow that
 * copies its value on tap and flashes a shared copy notice from the layout. onStart and onStop
 * drive the blur on that notice, and onBackPressed may first open a one-time notification prompt.
 */
package com.dranetor.app.ui.deposit

import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.ui.exchange.FeeExplanationDialog
import com.dranetor.app.ui.exchange.FeeItem
import com.dranetor.app.ui.notifications.NotificationActivity
import com.dranetor.app.ui.notifications.NotificationModel
import com.dranetor.app.util.AppPrefs
import com.dranetor.app.util.dp
import com.dranetor.app.util.extendUnderStatusBar
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.fromHtml
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.setLightStatusBar
import com.dranetor.app.util.notificationsEnabled
import com.dranetor.app.util.sp
import com.dranetor.app.util.toFixed
import io.alterac.blurkit.BlurLayout

class SepaDepositActivity : CoroutineAwareActivity() {

    companion object Launcher {
        /**
         * Takes no extras, because all data this screen shows is fetched in onCreate.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, SepaDepositActivity::class.java))
        }
    }

    /**
     * Builds one tappable row with a small label, the value, a copy icon on the right and, when
     * tooltipText is not null, a smaller note under the value.
     */
    private fun buildInfoRow(label: String, info: String, tooltipText: String? = null): ConstraintLayout {
        val layout = ConstraintLayout(this)
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = 14.dp
        }
        layout.setPadding(
            20.dp,
            16.dp,
            20.dp,
            16.dp
        )
        layout.setBackgroundResource(R.drawable.selectable_bg_rounded_8dp)
        // Tapping anywhere on the row puts info on the clipboard and shows the activity's copy
        // notice. The lookups below need setContentView to have run, which holds because rows are
        // built only after it.
        layout.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Crypto Address", info)
            clipboard.setPrimaryClip(clip)

            val copyButton = findViewById<FrameLayout>(R.id.copy_button_container)
            // Both animators start at once. This one fades the notice in over 300 ms, and the
            // second waits 3000 ms before fading it out, so the notice stays up about three
            // seconds.
            ObjectAnimator.ofFloat(copyButton, "alpha", 1f).apply {
                duration = 300
            }.start()

            ObjectAnimator.ofFloat(copyButton, "alpha", 0f).apply {
                startDelay = 3000
                duration = 300
            }.start()
            val image = findViewById<BlurLayout>(R.id.copy_info_button)
            // Forces the blur view behind the notice to redraw.
            image.invalidate()
        }

        // Create IDs for constraint layout since we're doing it programmatically
        val labelViewId = View.generateViewId()
        val infoViewId = View.generateViewId()
        val iconViewId = View.generateViewId()

        // Label TextView
        val textView = AppCompatTextView(this).apply {
            id = labelViewId
            textSize = 12f
            letterSpacing = 0.043f
            TextViewCompat.setLineHeight(this, 16.sp.toInt())
            setTextColor(Color.parseColor("#b4b4b4"))
            text = label
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
        layout.addView(textView)

        // Info TextView
        val infoView = AppCompatTextView(this).apply {
            id = infoViewId
            textSize = 15f
            TextViewCompat.setLineHeight(this, 25.sp.toInt())
            letterSpacing = 0.043f
            setTextColor(Color.BLACK)
            text = info
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topToBottom = labelViewId
                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                // Ends before the copy icon, so a long value (the IBAN) wraps instead of running under it.
                rightToLeft = iconViewId
                horizontalBias = 0f
                constrainedWidth = true
            }
        }
        layout.addView(infoView)

        // Copy icon
        val icon = AppCompatImageView(this).apply {
            id = iconViewId
            setImageResource(R.drawable.copy_icon)
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                // Constrained from the row top to the value's bottom, so the icon centres on the
                // label and value block and ignores any tooltip below.
                bottomToBottom = infoViewId
                rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
        layout.addView(icon)

        // Only the reference number row passes a tooltip.
        if (tooltipText != null) {
            // Tooltip info (smaller text used for additional info)
            val tooltipViewId = AppCompatTextView(this).apply {
                TextViewCompat.setLineHeight(this, 16.sp.toInt())
                textSize = 12f
                letterSpacing = 0.043f
                setTextColor(Color.parseColor("#b4b4b4"))
                text = tooltipText
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 13.dp
                    topToBottom = infoViewId
                    leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                }
            }
            layout.addView(tooltipViewId)
        }

        return layout
    }

    /**
     * Users with notifications off are sent to the notification prompt once. The flag is saved
     * before the prompt starts, so later back presses skip it, and super still runs so this screen
     * closes either way.
     */
    override fun onBackPressed() {
        if (!notificationsEnabled()) {
            if (!AppPrefs.sepaNotificationShown) {
                AppPrefs.sepaNotificationShown = true
                // Notify user
                val title = getString(R.string.know_when_you_get_funds)
                val subTitle = getString(R.string.kyc_notification_permission_subtext)
                NotificationActivity.start(
                    this,
                    arrayListOf(
                        NotificationModel(title, subTitle)
                    ),
                )
            }
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        launchSafe {
            // first throws if no currency has symbol EURT, and likewise below if no SEPA account
            // has that currency id. In both cases the layout is never set.
            val eurT = GlobalStorage.getCurrencies().first { it.symbol == "EURT" }
            val fees = ElipayApi.deposit.depositFeeForCurrency(eurT.id)
            // A null map or a missing SEPA key leaves fee null, which later only skips the fee
            // note.
            val fee = fees?.get("SEPA")
            val sepaAccount = ElipayApi.deposit.getSepaAccounts().first { it.currency_id == eurT.id }
            // The account's reference number is the one value in the rows that comes from the
            // server; it fills the second row.
            val uuid = sepaAccount.reference_number
            // The layout is set only here, after the network calls, so every view lookup in this
            // activity depends on this block having reached this point.
            setContentView(R.layout.activity_deposit_sepa)
            extendUnderStatusBar()
            setLightStatusBar(true)
            // Posted so the extra layout pass runs after the current one instead of during this
            // setup.
            findViewById<ConstraintLayout>(R.id.main_container).post {
                findViewById<ConstraintLayout>(R.id.main_container).requestLayout()
            }
            val titleText = findViewById<TextView>(R.id.title_text)
            (titleText.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // Adds the status-bar height to the title's top margin from the layout, so a 16 dp
                // margin and a 24 dp bar give 40 dp. This keeps the title below the bar once
                // content is drawn under it.
                topMargin += this@SepaDepositActivity.getStatusBarHeight()
            }.let(titleText::setLayoutParams)

            val container = findViewById<LinearLayout>(R.id.data_container)
            // Rows are added in display order. Apart from the reference number, every value is a
            // fixed string.
            container.addView(buildInfoRow("IBAN", "DE00 0000 0000 0000 0000 00"))
            container.addView(buildInfoRow(getString(R.string.reference_number), uuid, getString(R.string.ref_number_info)))
            container.addView(buildInfoRow("BIC (SWIFT)", "DEKTDE7GXXX"))
            container.addView(buildInfoRow(getString(R.string.beneficiary_name), "Sample Payments Ltd."))
            container.addView(buildInfoRow(getString(R.string.beneficiary_address), "Sample Street 1,\n0000 Sample City, Sampleland"))
            // The funds note closes the list and is added before the fee checks, so it shows even
            // when no fee is known.
            val tv = AppCompatTextView(this).apply {
                textSize = 12f
                letterSpacing = 0.043f
                setTextColor(Color.parseColor("#b4b4b4"))
                setText(R.string.sepa_funds_info)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 10.dp
                    leftMargin = 8.dp
                    rightMargin = 8.dp
                }
            }
            container.addView(tv)
            // From here on only the notification view changes. A missing fee, a fee with no type,
            // or an unknown type leaves that view as the layout defines it.
            if (fee == null) return@launchSafe
            val feeType = fee.type ?: return@launchSafe
            when (feeType) {
                "firstTime" -> {
                    findViewById<TextView>(R.id.notification).text =
                        fromHtml(getString(R.string.cc_deposit_no_fee, "0 EUR"))
                    findViewById<TextView>(R.id.notification).setCompoundDrawables(null, null, null, null)
                }
                "fixed" -> {
                    findViewById<TextView>(R.id.notification).text =
                        fromHtml(getString(R.string.fiat_deposit_note, "${fee.amount.toFixed(2)} EUR"))
                    // Tapping the note opens the fee breakdown dialog with a single SEPA item.
                    findViewById<TextView>(R.id.notification).setOnClickListener {
                        val feeItems = listOf(
                            FeeItem(
                                name = getString(R.string.sepa_service),
                                amount = formatMoney(fee.amount),
                                description = getString(R.string.sepa_fee_explanation)
                            )
                        )
                        val dialog = FeeExplanationDialog.newInstance(feeItems)
                        dialog.show(supportFragmentManager, null)
                    }
                }
                "percent" -> {
                    findViewById<TextView>(R.id.notification).text =
                        fromHtml(getString(R.string.fiat_deposit_note, String.format("%.1f %%", fee.amount * 100.0)))
                    findViewById<TextView>(R.id.notification).setOnClickListener {
                        val feeItems = listOf(
                            FeeItem(
                                name = getString(R.string.sepa_service),
                                amount = String.format("%.1f %%", fee.amount * 100.0),
                                description = getString(R.string.sepa_fee_explanation)
                            )
                        )
                        val dialog = FeeExplanationDialog.newInstance(feeItems)
                        dialog.show(supportFragmentManager, null)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The lookup is nullable because the layout is set only once onCreate's fetch finishes.
        // Before then it finds nothing and the call is skipped.
        findViewById<BlurLayout?>(R.id.copy_info_button)?.startBlur()
    }

    override fun onStop() {
        super.onStop()
        // Pauses the blur while the screen is hidden, pairing with onStart. The same null case
        // applies here.
        findViewById<BlurLayout?>(R.id.copy_info_button)?.pauseBlur()
    }
}
