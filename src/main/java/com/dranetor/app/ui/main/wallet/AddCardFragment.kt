/*
 * Builds a payment-card entry form in which masked text listeners on the number, expiry, CVV and
 * name fields write into one shared RawCardInformation and set a per-view flag in
 * validationStatus. Each listener ends by calling updateSubmitState, which enables the submit
 * button only while all flags are true. onViewCreated first loads the card from the arguments,
 * then installs each listener before filling its field, so prefilled values pass through the same
 * validation. Submit and prefilled server errors both go to the nearest ValidationErrorSource,
 * searched through the parent fragments, then the activity, then the context.
 */
package com.dranetor.app.ui.main.wallet

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.ui.exchange.RawCardInformation
import com.dranetor.app.ui.exchange.ValidationErrorSource
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.animateBackgroundTint
import com.dranetor.app.util.animateFloat
import com.dranetor.app.util.disable
import com.dranetor.app.util.enable
import com.redmadrobot.inputmask.MaskedTextChangedListener
import kotlinx.android.synthetic.main.fragment_add_card.*
import java.util.Calendar

class AddCardFragment : CoroutineAwareFragment() {

    override val layoutId = R.layout.fragment_add_card

    /**
     * The single object that every field listener writes into and that submit passes on;
     * onViewCreated replaces it with the "cardInfo" argument when one is present.
     */
    var cardInfo = RawCardInformation()
        private set

    var tokenizeChecked = false
        set(value) {
            field = value
            if (value) tokenize_checkbox.imageTintList = null
            else tokenize_checkbox.imageTintList = ColorStateList.valueOf(Color.WHITE)
        }

    /**
     * Lazy because the synthetic view references resolve only after the layout is inflated. All
     * five flags start false, so the button stays disabled until every field has passed its check.
     */
    val validationStatus: HashMap<View, Boolean> by lazy {
        hashMapOf<View, Boolean>(
            cc_number to false,
            cc_date to false,
            cc_cvv to false,
            cc_first_name to false,
            cc_last_name to false
        )
    }

    /**
     * Keys are field names carried by incoming validation errors; a key missing here is skipped by
     * the safe call when errors are shown.
     */
    val fields: Map<String, TextView> by lazy {
        mapOf(
            "CardNumber" to cc_number_error,
            "CardExpDate" to cc_date_error
        )
    }

    /**
     * Both require exactly 16 digits: "4111111111111111" matches the first, and the second needs a
     * leading 51 to 55.
     */
    val numberPattern = Regex("^4[0-9]{15}$")
    val altNumberPattern = Regex("^5[1-5][0-9]{14}$")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must run before the listeners are installed, because each listener writes into whatever
        // object cardInfo holds at that moment.
        cardInfo = arguments?.getParcelable("cardInfo") ?: RawCardInformation()

        val termsText = getString(R.string.privacy_policy)
        val disclaimerTermsBrief = getString(R.string.payment_card_Disclaimer)

        // The index found in the unreplaced string stays valid after replacement because the text
        // before the placeholder is unchanged, so the span covers exactly termsText.length
        // characters from there.
        val start = disclaimerTermsBrief.indexOf("{privacy_policy}")

        val disclaimerTermsFull = disclaimerTermsBrief.replace(
            Regex.fromLiteral("{privacy_policy}"),
            termsText
        )

        val disclaimerTermsClickable =
            SpannableString(disclaimerTermsFull).apply {
                setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.privacy_policy_url))
                                )
                            )
                        }
                    },
                    start,
                    termsText.length + start,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

        card_disclaimer.apply {
            text = disclaimerTermsClickable
            // Without LinkMovementMethod the ClickableSpan would draw but would not receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }

        // The listener gets the digits without the mask's spaces, and complete becomes true only
        // once all sixteen slots are filled.
        MaskedTextChangedListener.installOn(
            cc_number,
            "[0000] [0000] [0000] [0000]",
            object : MaskedTextChangedListener.ValueListener {
                override fun onTextChanged(complete: Boolean, extractedValue: String) {
                    // Only the first digit picks the icon and the brand string; an empty field or
                    // any other leading digit clears both.
                    when (extractedValue.firstOrNull()) {
                        null -> {
                            cc_icon.setImageResource(R.drawable.transparent)
                            cardInfo.cardType = ""
                        }
                        '4' -> {
                            cc_icon.setImageResource(R.drawable.ic_visa_icon)
                            cardInfo.cardType = "Visa"
                        }
                        '5' -> {
                            cc_icon.setImageResource(R.drawable.mastercard_icon)
                            cardInfo.cardType = "Mastercard"
                        }
                        else -> {
                            cc_icon.setImageResource(R.drawable.transparent)
                            cardInfo.cardType = ""
                        }
                    }
                    cardInfo.cardNumber = extractedValue
                    if (complete) {
                        if (extractedValue.matches(numberPattern) || extractedValue.matches(altNumberPattern)) {
                            validationStatus[cc_number] = true
                            cc_number_error.animateFloat("alpha", 300, 0f)
                            cc_number.animateBackgroundTint(300, Color.parseColor("#b4b4b4"))
                        } else {
                            cc_number_error.animateFloat("alpha", 300, 1f)
                            cc_number.animateBackgroundTint(300, Color.parseColor("#e16969"))
                            validationStatus[cc_number] = false
                        }
                    } else validationStatus[cc_number] = false
                    updateSubmitState()
                }
            })
        // Set after the listener is installed, so a prefilled number updates the icon, cardInfo
        // and the flag.
        cc_number.setText(cardInfo.cardNumber)
        MaskedTextChangedListener.installOn(
            cc_date,
            "[99]/[00]",
            object : MaskedTextChangedListener.ValueListener {
                override fun onTextChanged(complete: Boolean, extractedValue: String) {
                    if (complete) {
                        // Reads the displayed text rather than extractedValue because the slash is
                        // needed to split the month from the year.
                        val date = cc_date.text.toString().split('/')
                        if (date.size < 2 || date[0].isEmpty() || date[1].isEmpty()) return
                        // For example, "03/27" is stored as "03/2027".
                        cardInfo.expDate = "${date[0]}/20${date[1]}"
                        val today = Calendar.getInstance()
                        // Only the year and month are replaced, so cardDate keeps today's day and
                        // time; the current month therefore passes, and "13/30" fails the 1..12
                        // check.
                        val cardDate = Calendar.getInstance().apply {
                            set(Calendar.YEAR, "20${date[1]}".toInt())
                            set(Calendar.MONTH, date[0].toInt() - 1)
                        }
                        if (date[0].toInt() in 1..12
                            && cardDate.timeInMillis >= today.timeInMillis
                        ) {
                            cc_date_error.animateFloat("alpha", 300, 0f)
                            cc_date.animateBackgroundTint(300, Color.parseColor("#b4b4b4"))
                            validationStatus[cc_date] = true
                        } else {
                            cc_date_error.animateFloat("alpha", 300, 1f)
                            cc_date.animateBackgroundTint(300, Color.parseColor("#e16969"))
                            validationStatus[cc_date] = false
                        }
                    } else {
                        // Once the partial entry has more than two extracted characters, the
                        // format hint is shown in red even before the entry is complete.
                        if (extractedValue.length > 2) {
                            cc_date_error.text = getString(R.string.date_format_mm_yy)
                            cc_date_error.animateFloat("alpha", 300, 1f)
                            cc_date.animateBackgroundTint(300, Color.parseColor("#e16969"))
                        }
                        validationStatus[cc_date] = false
                    }
                    updateSubmitState()
                }
            })
        // This reverses the stored form, so "03/2027" is shown as "03/27"; a value without a slash
        // is set as it is.
        cardInfo.expDate.split('/').let {
            if (it.size > 1) {
                cc_date.setText("${it[0]}/${it[1].takeLast(2)}")
            } else cc_date.setText(cardInfo.expDate)
        }
        cc_date.apply {
            setOnFocusChangeListener { _, hasFocus ->
                hint = if (hasFocus) "" else getString(R.string.expiration_date)
            }
        }
        cc_first_name.addTextChangedListener {
            // The old value is captured before it is overwritten, so a field that was never filled
            // stays neutral and turns red only after it has been cleared.
            val initValue = cardInfo.firstName
            cardInfo.firstName = it
            validationStatus[cc_first_name] = it.isNotBlank()
            if (it.isBlank() && initValue != "") {
                cc_first_name.animateBackgroundTint(300, Color.parseColor("#e16969"))
            } else {
                cc_first_name.animateBackgroundTint(300, Color.parseColor("#b4b4b4"))
            }
            updateSubmitState()
        }
        cc_first_name.setText(cardInfo.firstName)
        cc_last_name.addTextChangedListener {
            val initValue = cardInfo.lastName
            cardInfo.lastName = it
            validationStatus[cc_last_name] = it.isNotBlank()
            if (it.isBlank() && initValue != "") {
                cc_last_name.animateBackgroundTint(300, Color.parseColor("#e16969"))
            } else {
                cc_last_name.animateBackgroundTint(300, Color.parseColor("#b4b4b4"))
            }
            updateSubmitState()
        }
        cc_last_name.setText(cardInfo.lastName)
        MaskedTextChangedListener.installOn(
            cc_cvv,
            "[000]",
            object : MaskedTextChangedListener.ValueListener {
                override fun onTextChanged(complete: Boolean, extractedValue: String) {
                    cardInfo.cvv = extractedValue
                    // The three-digit mask marks the value complete only at exactly three digits.
                    validationStatus[cc_cvv] = complete
                    updateSubmitState()
                }
            })
        cc_cvv.setText(cardInfo.cvv)
        cvv_info_button.setOnClickListener {
            cc_cvv_info.animateFloat("alpha", 300, 1f)
        }
        submit_button.setOnClickListener {
            // Nearest parent fragment implementing the interface, else the activity or context
            val errorSource = run {
                var parent = parentFragment
                while (parent !is ValidationErrorSource) {
                    parent = parent?.parentFragment
                    if (parent == null) {
                        return@run activity as? ValidationErrorSource
                            ?: context as? ValidationErrorSource
                    }
                }
                parent
            }
            // With tokenizing checked, the card goes to the holder-info step; otherwise it is
            // passed to addListener. Nothing happens if no source was found.
            if (tokenizeChecked) errorSource?.showAddCardHolderInfo(cardInfo)
            else errorSource?.addListener(cardInfo)
        }
        tokenize_checkbox.setOnClickListener {
            tokenizeChecked = !tokenizeChecked
        }
        // The later updateSubmitState call may enable the button again if every prefilled field
        // passed.
        submit_button.disable()

        // Nearest parent fragment implementing the interface, else the activity or context
        val errorSource = run {
            var parent = parentFragment
            while (parent !is ValidationErrorSource) {
                parent = parent?.parentFragment
                if (parent == null) {
                    return@run activity as? ValidationErrorSource
                        ?: context as? ValidationErrorSource
                }
            }
            parent as ValidationErrorSource
        }
        // Each error writes its reason into the error view of every field it names and fades that
        // view in.
        errorSource?.validationErrors?.forEach { error ->
            error.fields.forEach { field ->
                fields[field]?.text = error.reason
                fields[field]?.animateFloat("alpha", 300, 1f)
            }
        }

        // Runs after every prefilled setText, so the button reflects the final state of all flags.
        updateSubmitState()
    }

    /**
     * The result is true only when all five flags are true; the same value drives the button's
     * enabled state.
     */
    fun updateSubmitState(): Boolean {
        val isValidate = validationStatus.values.all { it }
        if (isValidate) submit_button.enable()
        else submit_button.disable()
        return isValidate
    }

}
