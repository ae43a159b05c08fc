/*
 * Collects top-level helpers for an Android UI: query-string parsing, decimal rounding and money
 * formatting, view show, hide and tint animations, keyboard and focus handling, a great-circle
 * distance, and coroutine bridges for Play services tasks and repeating work. show and hide share
 * the pendingHides map, so a show cancels an animated hide's fade and its delayed switch to GONE.
 * connectPasswordSwitcher installs PasswordToggleListener, whose posted runnables set the field's
 * right padding after the switcher re-lays out. actionDoneListener, connectPasswordSwitcher and
 * enableFocusScrollingWithOffset set listeners rather than add them, so a later call on the same
 * view replaces an earlier one.
 */
package com.dranetor.app.util

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.dranetor.app.R
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.api.globalData.Currency

import com.google.android.gms.tasks.Task

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLDecoder
import java.text.DecimalFormat
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.WeakHashMap
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import retrofit2.HttpException

import timber.log.Timber

/**
 * Compact mode separates block elements with single line breaks; callers' prefixes and values go
 * through this parser, so any markup in them is interpreted.
 */
fun fromHtml(html: String) = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)

/**
 * Keeps key order and every value of a repeated key, e.g. "a=1&a=2&b" gives {a=[1, 2], b=[""]}; an
 * empty string gives one empty key with one empty value.
 */
fun String.parseQuery(): LinkedHashMap<String, LinkedList<String>> {
    val map = LinkedHashMap<String, LinkedList<String>>()
    val pairs = split("&")

    var key: String
    var value: String

    for (pair in pairs) {
        val idx = pair.indexOf("=")
        // A pair without "=" or starting with "=" is used whole and undecoded as the key, and its
        // value is then "".
        key = if (idx > 0) URLDecoder.decode(pair.substring(0, idx), "UTF-8") else pair
        if (!map.containsKey(key)) {
            map[key] = LinkedList()
        }
        value = if (idx > 0 && pair.length > idx + 1) URLDecoder.decode(pair.substring(idx + 1), "UTF-8") else ""
        map[key]?.add(value)
    }
    return map
}

fun roundTo(value: Double, roundTo: Int): Double {
    // Going through toString rounds the shortest decimal text of the double rather than its binary
    // expansion, so roundTo(2.675, 2) gives 2.68 with HALF_UP.
    return BigDecimal(value.toString()).setScale(roundTo, RoundingMode.HALF_UP).toDouble()
}

/** An animated hide's fade and its pending end, per view, so that a show meanwhile cancels both. */
private val pendingHides = WeakHashMap<View, Pair<ObjectAnimator, Runnable>>()

/**
 * Cancels any pending animated hide first and restores full alpha, so a show during a fade-out
 * leaves the view visible instead of going GONE 300 ms later.
 */
fun View.show(animation: Boolean = false) {
    pendingHides.remove(this)?.let { (fade, end) -> fade.cancel(); removeCallbacks(end); alpha = 1f }
    visibility = View.VISIBLE

    if (animation) {
        // Starts from transparent so the fade runs 0 to 1 over 100 ms even if the view was already
        // visible.
        alpha = 0f
        animateFloat("alpha", 100, 0f, 1f)
    }
}

/**
 * Converts through the decimal string, so a Double keeps its printed digits before HALF_UP
 * rounding to the given scale.
 */
fun Number.toBigDecimal(precision: Int): BigDecimal = this.toString().toBigDecimal(precision)

/**
 * Throws NumberFormatException when the string is not a decimal number.
 */
fun String.toBigDecimal(precision: Int): BigDecimal = BigDecimal(this).setScale(precision, RoundingMode.HALF_UP)

fun Number.toFixed(
    decimals: Int,
    hideDecimalsIfEmpty: Boolean = true,
    roundingMode: RoundingMode = RoundingMode.HALF_UP
): String {
    // With hideDecimalsIfEmpty true the pattern has grouping separators, otherwise it has none; in
    // both cases the fraction is always exactly decimals digits, padded with zeros.
    val pattern = buildString {
        if (hideDecimalsIfEmpty) {
            append("#,###,###,###,###,###,##0")
        } else {
            append("##################0")
        }

        if (decimals > 0) {
            append(".")
            repeat(decimals) {
                append("0")
            }
        }
    }

    // DecimalFormat uses the default locale's symbols, so 1234.5.toFixed(2) gives "1,234.50" in an
    // English locale and "1.234,50" in a German one.
    return DecimalFormat(pattern).also { it.roundingMode = roundingMode }.format(this)
}

/**
 * Maps a two-letter code to the pair of Unicode regional indicator symbols, e.g. "de" becomes
 * U+1F1E9 U+1F1EA; strings of another length, or containing a non-letter, come back unchanged.
 */
fun String.toFlagEmoji(): String {
    if (this.length != 2) {
        return this
    }

    val flagOffset = 0x1F1E6
    val asciiOffset = 0x41

    val firstChar = Character.codePointAt(this.uppercase(), 0) - asciiOffset + flagOffset
    val secondChar = Character.codePointAt(this.uppercase(), 1) - asciiOffset + flagOffset

    return if (Character.isLetter(this.uppercase()[0]) && Character.isLetter(this.uppercase()[1])) {
        String(Character.toChars(firstChar)) + String(Character.toChars(secondChar))
    } else {
        this
    }
}

fun View.toggleButton(isEnabled: Boolean, animate: Boolean = true) {
    if (isEnabled) {
        // Animates from the current default tint, or from transparent when there is none, to the
        // enabled colour; clickability changes at once, not at the animation's end.
        ValueAnimator.ofArgb(backgroundTintList?.defaultColor ?: 0, Color.parseColor("#3db3c3")).apply {
            addUpdateListener {
                backgroundTintList = ColorStateList.valueOf(it.animatedValue as Int)
            }

            // With animate false the duration is 0, so the tint jumps to the target.
            duration = 300L * if (animate) 1 else 0
            start()
        }

        isClickable = true
    } else {
        ValueAnimator.ofArgb(backgroundTintList?.defaultColor ?: 0, Color.parseColor("#d4d4d4")).apply {
            addUpdateListener {
                backgroundTintList = ColorStateList.valueOf(it.animatedValue as Int)
            }

            duration = 300L * if (animate) 1 else 0
            start()
        }

        isClickable = false
    }
}

/**
 * Returning true consumes the Done action; every other action returns false so the system still
 * handles it.
 */
fun EditText.actionDoneListener(block: () -> Unit) = setOnEditorActionListener { v, actionId, event ->
    when (actionId) {
        EditorInfo.IME_ACTION_DONE -> {
            block()
            true
        }

        else -> {
            false
        }
    }
}

/**
 * Resolves the theme's selectableItemBackground attribute into the TypedValue receiver and uses
 * its resource id as the background, replacing any existing one.
 */
fun View.addRipple() = with(TypedValue()) {
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, this, true)
    setBackgroundResource(resourceId)
}

/**
 * The block receives the whole current text after every change, not the changed range.
 */
fun EditText.addTextChangedListener(block: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        override fun afterTextChanged(s: Editable) { block(s.toString()) }
    })
}

/**
 * Tweens from the current default tint, or transparent, to color and returns the started animator
 * so callers can cancel it.
 */
fun View.animateBackgroundTint(duration: Long, color: Int) = ValueAnimator.ofArgb(backgroundTintList?.defaultColor ?: 0, color).apply {
    addUpdateListener {
        backgroundTintList = ColorStateList.valueOf(it.animatedValue as Int)
    }

    this.duration = duration
    start()
}

/**
 * Animates the named property by reflection and returns the started animator; with a single value
 * it animates from the property's current value.
 */
fun View.animateFloat(prop: String, duration: Long, vararg values: Float) = ObjectAnimator.ofFloat(this, prop, *values)
    .setDuration(duration)
    .apply { start() }

/**
 * Resumes once, with the result or with the failure's exception.
 * A cancelled task resumes with an exception too, so callers take their failure path.
 */
suspend fun <TResult> Task<TResult>.awaitTask(): TResult = suspendCoroutine { cont ->
    addOnSuccessListener {
        cont.resume(it)
    }

    addOnFailureListener {
        cont.resumeWithException(it)
    }

    addOnCanceledListener {
        cont.resumeWithException(IllegalStateException("Task was cancelled"))
    }
}

/**
 * The dp value of 10 is both the listener's padding and the extra right padding set here.
 */
fun EditText.connectPasswordSwitcher(switcher: TextView) {
    with(10f.dp) {
        switcher.setOnClickListener(PasswordToggleListener(this@connectPasswordSwitcher, switcher, this))

        // Posted so the switcher has been measured and its width is not zero when the padding is
        // computed.
        switcher.post {
            setPadding(paddingLeft, paddingTop, switcher.width + this, paddingBottom)
            // Runs the toggle once at setup, so the switcher's label, icon and padding come from
            // the listener; a field not already in visible-password mode ends up visible.
            switcher.callOnClick()
        }
    }
}

/**
 * Only clickability and the tint change; isEnabled is left as it was.
 */
fun Button.disable() {
    isClickable = false
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(context.getColorCompat(R.color.greyish)))
}

/**
 * Same as the platform Button overload, for the app's own Button component.
 */
fun com.dranetor.app.ui.components.Button.disable() {
    isClickable = false
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(context.getColorCompat(R.color.greyish)))
}

/**
 * Haversine great-circle distance on a sphere, in kilometres; e.g. (0, 0) to (1, 0) gives about
 * 111.19 km.
 */
fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    // Earth's mean radius in kilometres
    return 6371.0 * c
}

/**
 * Counterpart of disable: restores clickability and the enabled tint without touching isEnabled.
 */
fun Button.enable() {
    isClickable = true
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(context.getColorCompat(R.color.greenyBlue)))
}

fun com.dranetor.app.ui.components.Button.enable() {
    isClickable = true
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(context.getColorCompat(R.color.greenyBlue)))
}

/**
 * The drawing rect of the target field is extended downward by offset before being requested on
 * screen, so the scroll also reveals that much space below the field.
 */
fun EditText.enableFocusScrollingWithOffset(nextView: View, bottomOffsetDp: Float = 80f, delay: Long? = null) {
    val offset = bottomOffsetDp.dp

    // Handles Next by focusing nextView itself and returning true, so the system's own focus
    // search does not move focus elsewhere; other actions fall through.
    setOnEditorActionListener { _, actionId, _ ->
        when (actionId) {
            EditorInfo.IME_ACTION_NEXT -> {
                val rect = Rect()
                nextView.getDrawingRect(rect)
                rect.bottom += offset // customize for padding around the field

                nextView.requestFocus()

                // The scroll request is posted, and optionally delayed, so it runs after the focus
                // change has been handled.
                if (delay != null) {
                    postDelayed(object : Runnable {
                        override fun run() {
                            nextView.requestRectangleOnScreen(rect, false)
                        }
                    }, delay)
                } else {
                    post(object : Runnable {
                        override fun run() {
                            nextView.requestRectangleOnScreen(rect, false)
                        }
                    })
                }

                true
            }

            else -> {
                false
            }
        }
    }

    // Replaces any existing focus listener on nextView; this one also fires when nextView gains
    // focus by tapping.
    nextView.setOnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
            val rect = Rect().also {
                nextView.getDrawingRect(it)
                it.bottom += offset // customize for padding around the field
            }

            if (delay != null) {
                postDelayed(object : Runnable {
                    override fun run() {
                        nextView.requestRectangleOnScreen(rect, false)
                    }
                }, delay)
            } else {
                post(object : Runnable {
                    override fun run() {
                        nextView.requestRectangleOnScreen(rect, false)
                    }
                })
            }
        }
    }

    // Replaces any existing focus listener on this field and scrolls it into view with the same
    // offset when it gains focus.
    this.setOnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
            val rect = Rect().also {
                getDrawingRect(it)
                it.bottom += offset // customize for padding around the field
            }

            if (delay != null) {
                postDelayed(object : Runnable {
                    override fun run() {
                        this@enableFocusScrollingWithOffset.requestRectangleOnScreen(rect, false)
                    }
                }, delay)
            } else {
                post(object : Runnable {
                    override fun run() {
                        this@enableFocusScrollingWithOffset.requestRectangleOnScreen(rect, false)
                    }
                })
            }
        }
    }
}

/**
 * Both lookups return the first matching currency, or null when none matches.
 */
fun List<Currency>.forId(id: Int) = firstOrNull { it.id == id }
fun List<Currency>.forName(name: String) = firstOrNull { it.display_name == name }

fun formatCurrency(
    value: Double,
    currency: Currency? = null,
    prefix: String = "",
    roundingMode: RoundingMode = RoundingMode.HALF_UP
): Spanned {
    // EUR is shown as a € prefix with exactly two decimals; every other or null currency uses up
    // to eight decimals followed by its display name.
    return when (currency?.display_name) {
        "EUR" -> {
            fromHtml("$prefix€${value.toFixed(2)}")
        }

        else -> {
            val newValue = buildString {
                append(value.toFixed(8, roundingMode = roundingMode))
            }.trimEnd('0').trimEnd('.').trimEnd(',')

            // A null currency leaves a trailing space after the number.
            fromHtml("$prefix$newValue ${currency?.display_name ?: ""}")
        }
    }
}

fun formatMoney(
    value: Double,
    prefix: String = "",
    currency: String = "€",
    decimalPlaces: Int = 2,
    roundingMode: RoundingMode = RoundingMode.HALF_UP
): String {
    // Returns plain text with the symbol before the number, unlike formatCurrency, which returns
    // parsed HTML.
    return "$prefix$currency${value.toFixed(decimalPlaces, roundingMode = roundingMode)}"
}

/**
 * An animated hide fades to alpha 0 over 100 ms; with gone false it only fades, keeping its
 * visibility and leaving alpha at 0.
 */
fun View.hide(gone: Boolean = true, animation: Boolean = false) {
    if (animation) {
        val fade = animateFloat("alpha", 100, 0f)
        // The end step sets GONE and resets alpha after 300 ms, and it is registered in
        // pendingHides so that show can cancel it along with the fade.
        if (gone) { Runnable { pendingHides.remove(this); visibility = View.GONE; alpha = 1f }.let { pendingHides[this] = fade to it; postDelayed(it, 300) } }
    } else {
        visibility = if (gone) { View.GONE } else { View.INVISIBLE }
    }
}

fun Activity.hideSoftKeyboard() {
    // Hides the keyboard for the window of the currently focused view; nothing happens when the
    // manager cannot be obtained.
    ContextCompat.getSystemService(this, InputMethodManager::class.java)?.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
}

fun Fragment.hideSoftKeyboard() {
    // Does nothing when the fragment has no context.
    context?.let { ContextCompat.getSystemService(it, InputMethodManager::class.java) }?.hideSoftInputFromWindow(view?.windowToken, 0)
}

inline val KProperty0<*>.isLazyInitialized: Boolean
    get() {
        // The delegate is read with access opened temporarily and the previous accessibility
        // restored after.
        val wasAccessible = isAccessible
        isAccessible = true
        val delegate = getDelegate()
        isAccessible = wasAccessible
        // A property that is not backed by a Lazy delegate is reported as initialised.
        return (delegate as? Lazy<*>)?.isInitialized() ?: true
    }

/**
 * Each cycle waits delay before running block, so the first run comes after one delay and runs are
 * spaced by delay plus the block's own time.
 */
fun CoroutineScope.launchTimedTask(delay: Long, block: suspend () -> Unit): Job {
    return launch {
        while (true) {
            try {
                delay(delay)
                block()
            } catch (e: CancellationException) {
                return@launch
            } catch (e: Exception) {
                Timber.e(e)
                (e as? HttpException)?.let {
                    Timber.e("${it.errorResponse()}")
                }
            }
        }
    }
}
