/*
 * Shows a two-line amount input: one line (crypto or euro fiat) is the active entry and the other
 * shows its converted amount, with a fee label beside the secondary line and an info or error line
 * underneath. Numpad input flows through connectWithNumpad into setValue, which writes the active
 * value, converts the other one through amountConverter and notifies value listeners. The value,
 * fee and mode setters update their text and then queue one updateFeeLayout on the message loop,
 * guarded by the shared layoutUpdatePending flag. Tapping the switch button calls setActiveInput,
 * which flips activeInput and notifies listeners. After the next layout pass it animates the two
 * lines trading size, colour, typeface and position.
 */
package com.dranetor.app.ui.components

import android.animation.ArgbEvaluator
import android.animation.FloatEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import com.dranetor.app.R
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.util.dp
import com.dranetor.app.util.formatMoney
import com.dranetor.app.util.hide
import com.dranetor.app.util.show
import com.dranetor.app.util.sp
import com.dranetor.app.util.toFixed
import java.text.DecimalFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import timber.log.Timber

/**
 * Custom view that inflates its own children and stores amounts as strings with '.' as the decimal
 * point; the locale separator is substituted only when the text is displayed.
 */
@SuppressLint("SetTextI18n")
class CryptoInputDisplay @JvmOverloads constructor(context: Context, attrs : AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Read only when feeAmount or feeString is assigned, so changing this alone does not redraw
     * the fee text. When non-null the fee is shown as a trimmed 8-decimal amount with this
     * currency's name, otherwise through formatMoney.
     */
    var feeCurrency: Currency? = null
    /**
     * Runs only while the fee label is clickable; the info and error logic below turns that off
     * while an error or zero-value message is showing.
     */
    var onFeeClickListener: (() -> Unit)? = null
    /**
     * True while the info line shows an error; it keeps that line visible in setValue, blocks the
     * fee tap and suppresses the switch animation.
     */
    private var infoError = false
    /**
     * Paint of the fee label, used to measure the width of whichever display sits next to the fee;
     * widths therefore follow the fee's text size, not the display's autosized size.
     */
    private val feePaint: TextPaint
    /**
     * Set when an updateFeeLayout call has been posted and cleared when it runs, so several
     * setters changed in one pass queue only one update.
     */
    var layoutUpdatePending: Boolean = false

    /**
     * Decimal separator of the default locale, e.g. ',' in many European locales.
     */
    private val decimalSeparator = (DecimalFormat.getInstance() as DecimalFormat).decimalFormatSymbols.decimalSeparator

    init {
        // Attaches the inflated layout to this view, so every findViewById here resolves to its
        // children.
        LayoutInflater.from(context).inflate(R.layout.crypto_input_display, this, true)

        // The crypto line may autosize between 12 and 32, the fiat line only between 12 and 13;
        // values are passed as pixels in 1 px steps, and animateSwitch later swaps these ranges
        // between the lines.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<AppCompatTextView>(R.id.crypto_display), 12.sp.toInt(), 32.sp.roundToInt(), 1, TypedValue.COMPLEX_UNIT_PX)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<AppCompatTextView>(R.id.fiat_display), 12.sp.toInt(), 13.sp.roundToInt(), 1, TypedValue.COMPLEX_UNIT_PX)

        val feeInfo = findViewById<TextView>(R.id.fee_info)
        feePaint = feeInfo.paint

        // UNSPECIFIED gives the fee label its natural width before the first layout pass, which
        // the offsets below need.
        feeInfo.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        val text = findViewById<AppCompatTextView>(R.id.fiat_display)
        val startPadding = feePaint.measureText(text.text.toString())
        // Moves the fiat line left by half the fee width and, below, the fee right by half the
        // text width. With text 100 px and fee 60 px: fiat -((160/2) - 50) = -30, fee 80 - 30 =
        // 50, so two views centred on one point end up side by side with the pair centred.
        text.translationX = -(((startPadding + feeInfo.measuredWidth) / 2) - startPadding / 2)

        feeInfo.translationX = ((startPadding + feeInfo.measuredWidth) / 2) - feeInfo.measuredWidth / 2f

        feeInfo.setOnClickListener {
            onFeeClickListener?.invoke()
        }
        // setInfo, setValue and setInfoError later toggle this to block fee taps while a message
        // covers the state.
        feeInfo.isClickable = true

        findViewById<ImageView>(R.id.switch_button).setOnClickListener {
            // Modulo 2 toggles between 0 and 1.
            val newActiveInput = (activeInput + 1) % 2
            ActiveInput.of(newActiveInput)
            // No animation while an info message is shown for a zero value
            setActiveInput(newActiveInput, !((cryptoValue == "0" || fiatValue == "0") && findViewById<AppCompatTextView>(R.id.info_text).text != null))
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun animateSwitch(animate: Boolean) {
        // Disabled for 300 ms, the animation length, so a second tap cannot start a switch while
        // one is running.
        findViewById<ImageView>(R.id.switch_button).isEnabled = false
        postDelayed({findViewById<ImageView>(R.id.switch_button).isEnabled = true}, 300)

        // Multiplier for the timings: 1 keeps 300 ms and 150 ms, 0 makes the animator and the
        // typeface swap finish on the next frame and loop pass.
        val animateDuration = if (animate) 1L else 0L

        val cryptoOld = findViewById<AppCompatTextView>(R.id.crypto_display).text
        val fiatOld = findViewById<AppCompatTextView>(R.id.fiat_display).text
        // setActiveInput has already changed activeInput, so this branch runs when fiat has just
        // become active and crypto must shrink beside the fee.
        if (ActiveInput.of(activeInput) == ActiveInput.of(ActiveInput.typeAlternate)) {
            // Combined width of the crypto text and fee; the end offsets match updateFeeLayout:
            // crypto ends left by half the fee width, the fee right by half the text width.
            val startPadding = feePaint.measureText(cryptoOld.toString()) + findViewById<TextView>(R.id.fee_info).measuredWidth
            val startFeeTranslation = findViewById<TextView>(R.id.fee_info).translationX
            val startFiatTranslation = findViewById<AppCompatTextView>(R.id.fiat_display).translationX
            val startFiatTranslationY = findViewById<AppCompatTextView>(R.id.fiat_display).translationY
            val fiatStartTypeface = findViewById<AppCompatTextView>(R.id.fiat_display).typeface
            val fiatStartColor = findViewById<AppCompatTextView>(R.id.fiat_display).currentTextColor
            val cryptoStartTypeface = findViewById<AppCompatTextView>(R.id.crypto_display).typeface
            val cryptoStartColor = findViewById<AppCompatTextView>(R.id.crypto_display).currentTextColor
            val endFiatTranslation = -((startPadding / 2) - (feePaint.measureText(cryptoOld.toString()) / 2))
            val targetFeePosition = ((startPadding) / 2) - findViewById<TextView>(R.id.fee_info).measuredWidth / 2f
            // Each frame interpolates from the captured start values: fiat returns to zero offset,
            // grows its autosize maximum from 13 to 32 and takes crypto's colour, while crypto
            // moves to the side offset, shrinks from 32 to 13 and takes fiat's old colour.
            ValueAnimator.ofFloat(0f, 1f).apply {
                addUpdateListener {
                    findViewById<AppCompatTextView>(R.id.fiat_display).apply {
                        translationX = (startFiatTranslation*(1-animatedFraction))
                        // Vertical offsets are exchanged: the new active line goes from its offset
                        // to 0 and the other from 0 to that offset.
                        translationY = (startFiatTranslationY*(1-animatedFraction))
                        // The autosize configuration is reapplied on every frame because its
                        // maximum size is what animates.
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 12.sp.toInt(), FloatEvaluator().evaluate(animatedFraction, 13.sp, 32.sp).roundToInt(), 1, TypedValue.COMPLEX_UNIT_PX)
                        setTextColor(ArgbEvaluator().evaluate(animatedFraction, fiatStartColor, cryptoStartColor) as Int)
                    }
                    findViewById<AppCompatTextView>(R.id.crypto_display).apply {
                        translationX = endFiatTranslation*animatedFraction
                        translationY = startFiatTranslationY*animatedFraction
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 12.sp.toInt(), FloatEvaluator().evaluate(animatedFraction, 32.sp, 13.sp).roundToInt(), 1, TypedValue.COMPLEX_UNIT_PX)
                        setTextColor(ArgbEvaluator().evaluate(animatedFraction, cryptoStartColor, fiatStartColor) as Int)
                    }
                    findViewById<TextView>(R.id.fee_info).apply {
                        translationX = FloatEvaluator().evaluate(animatedFraction, startFeeTranslation, targetFeePosition)
                    }
                }
                duration = (300 * animateDuration)
                start()
            }
            // Typefaces cannot be interpolated, so they are swapped once at the halfway point.
            postDelayed({
                findViewById<AppCompatTextView>(R.id.fiat_display).typeface = cryptoStartTypeface
                findViewById<AppCompatTextView>(R.id.crypto_display).typeface = fiatStartTypeface
            }, 150 * animateDuration)
        } else {
            // Mirror of the branch above for switching back to crypto: here the 'fiat' names hold
            // crypto_display values and the 'crypto' names hold fiat_display values. The extra
            // 4.dp adds 2 dp to each side's end offset, leaving a gap.
            val startPadding = feePaint.measureText(fiatOld.toString()) + findViewById<TextView>(R.id.fee_info).measuredWidth + 4.dp
            val startFeeTranslation = findViewById<TextView>(R.id.fee_info).translationX
            val startFiatTranslation = findViewById<AppCompatTextView>(R.id.crypto_display).translationX
            val startFiatTranslationY = findViewById<AppCompatTextView>(R.id.crypto_display).translationY
            val fiatStartTypeface = findViewById<AppCompatTextView>(R.id.crypto_display).typeface
            val fiatStartColor = findViewById<AppCompatTextView>(R.id.crypto_display).currentTextColor
            val cryptoStartTypeface = findViewById<AppCompatTextView>(R.id.fiat_display).typeface
            val cryptoStartColor = findViewById<AppCompatTextView>(R.id.fiat_display).currentTextColor
            val endFiatTranslation = -((startPadding / 2) - (feePaint.measureText(fiatOld.toString()) / 2))
            val targetFeePosition = ((startPadding) / 2) - findViewById<TextView>(R.id.fee_info).measuredWidth / 2f
            ValueAnimator.ofFloat(0f, 1f).apply {
                addUpdateListener {
                    findViewById<AppCompatTextView>(R.id.crypto_display).apply {
                        translationX = (startFiatTranslation*(1-animatedFraction))
                        translationY = (startFiatTranslationY*(1-animatedFraction))
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 12.sp.toInt(), FloatEvaluator().evaluate(animatedFraction, 13.sp, 32.sp).roundToInt(), 1, TypedValue.COMPLEX_UNIT_PX)
                        setTextColor(ArgbEvaluator().evaluate(animatedFraction, fiatStartColor, cryptoStartColor) as Int)
                    }
                    findViewById<AppCompatTextView>(R.id.fiat_display).apply {
                        translationX = endFiatTranslation*animatedFraction
                        translationY = startFiatTranslationY*animatedFraction
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 12.sp.toInt(), FloatEvaluator().evaluate(animatedFraction, 32.sp, 13.sp).roundToInt(), 1, TypedValue.COMPLEX_UNIT_PX)
                        setTextColor(ArgbEvaluator().evaluate(animatedFraction, cryptoStartColor, fiatStartColor) as Int)
                    }
                    findViewById<TextView>(R.id.fee_info).apply {
                        translationX = FloatEvaluator().evaluate(animatedFraction, startFeeTranslation, targetFeePosition)
                    }
                }
                duration = (300 * animateDuration)
                start()
            }
            ObjectAnimator.ofFloat(findViewById<TextView>(R.id.fee_info), "translationX", ((startPadding) / 2) - findViewById<TextView>(R.id.fee_info).measuredWidth / 2f).setDuration(300 * animateDuration).start()
            postDelayed({
                findViewById<AppCompatTextView>(R.id.crypto_display).typeface = cryptoStartTypeface
                findViewById<AppCompatTextView>(R.id.fiat_display).typeface = fiatStartTypeface
            }, 150 * animateDuration)
        }
    }

    /**
     * Listeners are kept in registration order and never removed; active-input listeners fire
     * right after a switch, currency listeners after the following layout pass, value listeners
     * after each setValue.
     */
    private val activeInputListeners = arrayListOf<(activeInput: ActiveInput) -> Unit>()
    private val valueListeners = arrayListOf<(value: String) -> Unit>()
    private val currencyListeners = arrayListOf<(activeInput: ActiveInput) -> Unit>()
    /**
     * Latest numpad-triggered setValue coroutine, replaced on every keystroke.
     */
    private var setValueJob: Job? = null

    fun addActiveInputListener(listener: (activeInput: ActiveInput) -> Unit) {
        activeInputListeners.add(listener)
    }

    fun addValueListener(listener: (value: String) -> Unit) {
        valueListeners.add(listener)
    }

    fun addCurrencyListener(listener: (activeInput: ActiveInput) -> Unit) {
        currencyListeners.add(listener)
    }

    ///Connects the component with a numpad
    fun connectWithNumpad(coroutineScope: CoroutineScope, numpad: NumpadInput) {
        // Seeds the numpad with the value of the currently active line.
        numpad.text = if (ActiveInput.of(activeInput) == ActiveInput.of(ActiveInput.typeDefault)) cryptoValue else fiatValue
        // Cancels any setValue still running for the previous keystroke before launching one for
        // the new text.
        numpad.textChangeListener = {
            setValueJob?.cancel()
            setValueJob = coroutineScope.launch {
                setValue(it)
            }
        }

        // Writes each value handled by setValue back into the numpad.
        addValueListener {
            numpad.text = it
        }

        // Decimal limits follow the active line, 8 for crypto and 2 for fiat, and switch together
        // with the numpad text when currency listeners fire after a switch.
        numpad.maxDecimals = 8
        addCurrencyListener {
            if (ActiveInput.of(it.inputType) == ActiveInput.of(ActiveInput.typeAlternate)) {
                numpad.text = fiatValue
                numpad.maxDecimals = 2
            } else {
                numpad.text = cryptoValue
                numpad.maxDecimals = 8
            }
        }
    }

    /**
     * Compared only through ActiveInput.of; changed only by setActiveInput.
     */
    var activeInput: Int = ActiveInput.typeDefault
        private set

    /**
     * Display adds the currency name after the amount.
     */
    var cryptoValue: String = "0"
        set(value) {
            Timber.d(value)
            field = value
            findViewById<AppCompatTextView>(R.id.crypto_display).text =
                "${value.replace('.', decimalSeparator)} ${currency?.display_name}"
            // Only the secondary line sits beside the fee, so an update is queued only when crypto
            // is not active and none is already pending.
            if (ActiveInput.of(activeInput) != ActiveInput.of(ActiveInput.typeDefault) && !layoutUpdatePending) {
                layoutUpdatePending = true
                post {
                    updateFeeLayout()
                }
            }
        }

    var fiatValue: String = "0"
        set(value) {
            Timber.d(value)
            field = value
            // Shown with a euro prefix, e.g. '12.5' becomes '€12,5' where the locale separator is
            // a comma.
            findViewById<AppCompatTextView>(R.id.fiat_display).text =
                "€${value.replace('.', decimalSeparator)}"

            if (ActiveInput.of(activeInput) != ActiveInput.of(ActiveInput.typeAlternate) && !layoutUpdatePending) {
                layoutUpdatePending = true
                post {
                    updateFeeLayout()
                }
            }
        }

    var amountConverter: suspend (amount: String) -> String = { it; }

    fun setActiveInput(newActiveInput: Int, doAnimation: Boolean) {
        // Requests for the already active input do nothing, not even listener calls.
        if (ActiveInput.of(newActiveInput) == ActiveInput.of(activeInput)) return

        activeInput = newActiveInput
        for (it in activeInputListeners) {
            it(ActiveInput.of(activeInput))
        }

        // Waits for the layout pass that requestLayout triggers before notifying currency
        // listeners and animating, so measured widths are current; the listener removes itself and
        // so runs once per switch.
        addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                for (it in currencyListeners) {
                    it(ActiveInput.of(newActiveInput))
                }
                // With an error showing, animateSwitch still runs but with zero duration, jumping
                // to the end state.
                animateSwitch(doAnimation && !infoError)
                removeOnLayoutChangeListener(this)
            }
        })

        requestLayout()
    }

    /**
     * Sets the message displayed under the input
     * @param value When `null`, removes the info. It can be set as such: `setInfo(null, null)`
     */
    fun setInfo(value: String?, isError: Boolean? = null) {
        // Clearing resets the error flag, fades the line out over 300 ms and empties the text only
        // after the fade, so it does not vanish mid-fade.
        if (value == null) {
            infoError = false
            val infoText = findViewById<AppCompatTextView>(R.id.info_text)
            ObjectAnimator.ofFloat(
                infoText,
                "alpha",
                0f
            ).setDuration(300).start()
            postDelayed({
                findViewById<AppCompatTextView>(R.id.info_text).text = null
            }, 300)
            findViewById<TextView>(R.id.fee_info).isClickable = true
        } else {
            // A null isError keeps the previous state, so setInfo(text) on an error line stays
            // red.
            if (isError != null) infoError = isError

            val infoText = findViewById<AppCompatTextView>(R.id.info_text)
            infoText.text = value

            if (infoError) {
                infoText.setTextColor(Color.parseColor("#e16969"))
                ObjectAnimator.ofFloat(
                    infoText,
                    "alpha",
                    1f
                ).setDuration(300).start()
                findViewById<TextView>(R.id.fee_info).isClickable = false
            } else {
                infoText.setTextColor(Color.parseColor("#b4b4b4"))
                // A normal message fades in only when either amount is '0'; otherwise the text is
                // set but the line keeps its current alpha.
                if (cryptoValue == "0" || fiatValue == "0") {
                    ObjectAnimator.ofFloat(
                        infoText,
                        "alpha",
                        1f
                    ).setDuration(300).start()
                }
                findViewById<TextView>(R.id.fee_info).isClickable = true
            }
        }
    }

    ///Called by the Numpad upon a numpad input.
    suspend fun setValue(value: String) {
        val infoText = findViewById<AppCompatTextView>(R.id.info_text)
        val fiatView = findViewById<TextView>(R.id.fee_info)
        // The info line shows for a zero entry when it has text, and for any entry while an error
        // is set; otherwise it fades out and the fee becomes tappable.
        if (value == "0" && infoText.text != null) {
            fiatView.isClickable = false
            ObjectAnimator.ofFloat(
                infoText,
                "alpha",
                1f
            ).setDuration(300).start()
        } else {
            if (!infoError) {
                fiatView.isClickable = true
                ObjectAnimator.ofFloat(
                    infoText,
                    "alpha",
                    0f
                ).setDuration(300).start()
            } else {
                fiatView.isClickable = false
                ObjectAnimator.ofFloat(
                    infoText,
                    "alpha",
                    1f
                ).setDuration(300).start()
            }
        }

        // The entry goes to the active line and, unless in single input mode, its conversion to
        // the other line; an exact '0' skips the converter.
        if (ActiveInput.of(activeInput) == ActiveInput.of(ActiveInput.typeDefault)) {
            cryptoValue = value
            // Fiat is rounded to 2 decimals and any comma is turned into '.' to keep the stored
            // format.
            if (!singleInputMode) fiatValue = if (value != "0") amountConverter(value).toDouble().toFixed(2, false).replace(',', '.') else "0"
        } else {
            fiatValue = value
            // Crypto keeps 8 decimals with trailing zeros and a bare separator trimmed, e.g. a
            // fixed 2.50000000 becomes 2.5 and 2.00000000 becomes 2.
            if (!singleInputMode) cryptoValue = if (value != "0") amountConverter(value).toDouble().toFixed(8, false).replace(',', '.').trimEnd('0').trimEnd('.').trimEnd(',') else "0"
        }

        // Listeners receive the raw entry, not the converted amount.
        for (it in valueListeners) { it(value) }
    }

    /**
     * Recomputes the side-by-side offsets of the secondary line and the fee; it runs from posted
     * callbacks and clears layoutUpdatePending on every path so the next change can queue another
     * update.
     */
    private fun updateFeeLayout() {
        if (singleInputMode) {
            // Single input mode has no secondary line beside the fee, so only the fee offset is
            // reset.
            findViewById<TextView>(R.id.fee_info).translationX = 0f
            layoutUpdatePending = false
            return
        }

        // Re-measured because the fee text may have changed since init.
        findViewById<TextView>(R.id.fee_info).measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        // Same formula as init: the secondary line moves left by half the fee width, the fee right
        // by half the text width; the fiat case adds 2 dp to the fee offset.
        if (ActiveInput.of(activeInput) != ActiveInput.of(ActiveInput.typeAlternate)) {
            val text = findViewById<AppCompatTextView>(R.id.fiat_display)
            val startPadding = feePaint.measureText(text.text.toString())
            text.translationX = -(((startPadding + findViewById<TextView>(R.id.fee_info).measuredWidth) / 2) - startPadding / 2)

            findViewById<TextView>(R.id.fee_info).translationX = ((startPadding + findViewById<TextView>(R.id.fee_info).measuredWidth) / 2) - findViewById<TextView>(R.id.fee_info).measuredWidth / 2f + 2.dp
        } else {
            val text = findViewById<AppCompatTextView>(R.id.crypto_display)
            val startPadding = feePaint.measureText(text.text.toString())
            text.translationX = -(((startPadding + findViewById<TextView>(R.id.fee_info).measuredWidth) / 2) - startPadding / 2)

            findViewById<TextView>(R.id.fee_info).translationX = ((startPadding + findViewById<TextView>(R.id.fee_info).measuredWidth) / 2) - findViewById<TextView>(R.id.fee_info).measuredWidth / 2f
        }
        layoutUpdatePending = false
    }

    fun setInfoError(error: Boolean) {
        // Same state returns early, so running animations are not restarted.
        if (infoError == error) return
        infoError = error
        val infoText = findViewById<AppCompatTextView>(R.id.info_text)
        if (infoError) {
            // A visible line animates its colour to red; a hidden one is coloured at once and
            // fades in.
            if (infoText.alpha > 0) {
                ObjectAnimator.ofArgb(
                    infoText,
                    "textColor",
                    Color.parseColor("#e16969")
                ).setDuration(300).start()
            } else {
                infoText.setTextColor(Color.parseColor("#e16969"))
                ObjectAnimator.ofFloat(
                    infoText,
                    "alpha",
                    1f
                ).setDuration(300).start()
            }
            findViewById<TextView>(R.id.fee_info).isClickable = false
        } else {
            // Hides the message when both amounts are non-zero, or in single input mode unless
            // both are '0' and there is text. E.g. crypto '0.5' with fiat '10' hides it; crypto
            // '0' in dual mode keeps it, turned grey, with the fee blocked.
            if ((cryptoValue != "0" && fiatValue != "0" || singleInputMode) && !(cryptoValue == "0" && fiatValue == "0" && singleInputMode && infoText.text != null)) {
                ObjectAnimator.ofFloat(
                    infoText,
                    "alpha",
                    0f
                ).setDuration(300).start()
                findViewById<TextView>(R.id.fee_info).isClickable = true
            } else {
                if (infoText.alpha > 0) {
                    ObjectAnimator.ofArgb(
                        infoText,
                        "textColor",
                        Color.parseColor("#b4b4b4")
                    ).setDuration(300).start()
                } else {
                    infoText.setTextColor(Color.parseColor("#b4b4b4"))
                    ObjectAnimator.ofFloat(
                        infoText,
                        "alpha",
                        1f
                    ).setDuration(300).start()
                }
                findViewById<TextView>(R.id.fee_info).isClickable = false
            }
        }
    }

    /**
     * Shows one line only: crypto_display is hidden while fiat is active and the switch button is
     * hidden; turning the mode off shows the button again but leaves crypto_display's visibility
     * unchanged.
     */
    var singleInputMode = false
        set(input) {
            field = input
            if (input) {
                if (ActiveInput.of(activeInput) == ActiveInput.of(ActiveInput.typeAlternate)) {
                    findViewById<AppCompatTextView>(R.id.crypto_display).hide()
                } else {
                    findViewById<AppCompatTextView>(R.id.crypto_display).show()
                }
                findViewById<ImageView>(R.id.switch_button).hide()
            } else {
                findViewById<ImageView>(R.id.switch_button).show()
            }

            if (!layoutUpdatePending) {
                layoutUpdatePending = true
                post {
                    updateFeeLayout()
                }
            }
        }

    var currency: Currency? = null
        set(currencyToSet) {
            field = currencyToSet
            // Self-assignment reruns the setter, rebuilding the crypto text with the new currency
            // name and possibly queueing a layout update.
            cryptoValue = cryptoValue //updates crypto text view
        }

    /**
     * The label is rebuilt from this amount and feeCurrency, then a layout update is queued
     * because the fee width decides both offsets.
     */
    var feeAmount: Double = 3.0
        set(amount) {
            field = amount
            // With a currency, a fixed 8-decimal string such as 0.00050000 is trimmed to 0.0005
            // and followed by the currency name.
            val feeText = if (feeCurrency != null) feeAmount.toFixed(8).trimEnd('0').trimEnd('.').trimEnd(',') + " " + feeCurrency?.display_name else formatMoney(feeAmount)
            findViewById<TextView>(R.id.fee_info).text = context.getString(
                feeString,
                feeText
            )
            if (!layoutUpdatePending) {
                layoutUpdatePending = true
                post {
                    updateFeeLayout()
                }
            }
        }

    /**
     * String resource with one format argument that receives the fee text; assigning it rebuilds
     * the label from the new resource and queues a layout update.
     */
    var feeString: Int = R.string.crypto_input_fee
        set(stringRes) {
            field = stringRes
            val feeText = if (feeCurrency != null) feeAmount.toFixed(8).trimEnd('0').trimEnd('.').trimEnd(',') + " " + feeCurrency?.display_name else formatMoney(feeAmount)
            findViewById<TextView>(R.id.fee_info).text = context.getString(
                stringRes,
                feeText
            )
            if (!layoutUpdatePending) {
                layoutUpdatePending = true
                post {
                    updateFeeLayout()
                }
            }
        }
}
