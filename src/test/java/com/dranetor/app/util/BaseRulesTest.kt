/*
 * Robolectric tests for the app's util helpers: number and currency formatting, the KYC tier
 * chosen from a status response, the paging list, awaiting a Play services task, and the animated
 * hide of a view. setUp fixes the locale, empties the GlobalStorage cache and clears hasDeposited,
 * so no test inherits another's state. Tests that need the backend log in through TestBackend as a
 * fresh user with a nanoTime email. The kyc helper builds a tier1 KycStatusResponse from defaults,
 * so each case changes only the flags it checks.
 */
package com.dranetor.app.util

import com.dranetor.app.TestBackend
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.PaginatedResponse
import com.dranetor.app.api.profile.DeclinedRules
import com.dranetor.app.api.profile.KycRules
import com.dranetor.app.api.profile.KycStatus
import com.dranetor.app.api.profile.KycStatusResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.view.View
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.launch
import org.junit.Assert.assertNotNull
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.ui.deposit.DepositActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.math.RoundingMode
import java.util.Locale

/** The rules of the base layer (util/): amount formatting, KYC tiers, paging, awaiting tasks, hiding views. */
@RunWith(RobolectricTestRunner::class)
class BaseRulesTest {
    @Before
    fun setUp() {
        // Pinned so the grouping commas and decimal points in the expected strings hold whatever
        // the machine's default locale is.
        Locale.setDefault(Locale.US)
        // Emptied so that currencies or a KYC status cached by an earlier test, or its deposit
        // flag, cannot carry over into this one.
        GlobalStorage.clearCache()
        GlobalStorage.hasDeposited = false
    }

    @Test
    fun formatsAmountsAsTheScreensShowThem() = runBlocking {
        TestBackend.server
        val currencies = GlobalStorage.getCurrencies()
        assertEquals("1,234.50", 1234.5.toFixed(2))
        assertEquals("1234567", 1234567.toFixed(0, hideDecimalsIfEmpty = false))
        // DOWN truncates instead of rounding, so 1.999 gives 1.99 and not 2.00.
        assertEquals("1.99", 1.999.toFixed(2, roundingMode = RoundingMode.DOWN))
        // As a double, 2.675 is stored just below 2.675, so expecting 2.68 shows that roundTo
        // rounds the written decimal half up, not the binary value.
        assertEquals(2.68, roundTo(2.675, 2), 0.0)
        assertEquals("€1,234.50", formatMoney(1234.5))
        // 0.05 at one decimal place rounds up to 0.1, and the prefix goes before the currency
        // sign.
        assertEquals("+\$0.1", formatMoney(0.05, prefix = "+", currency = "$", decimalPlaces = 1))
        // EUR always shows two decimals; crypto shows up to 8 and drops trailing zeros and the point.
        assertEquals("-€12.50", formatCurrency(12.5, currencies.forName("EUR"), prefix = "-").toString())
        assertEquals("0.0015 BTC", formatCurrency(0.0015, currencies.forId(1)).toString())
        // Crypto keeps the thousands separator once no decimals are left, so 1000.0 shows as
        // 1,000.
        assertEquals("1,000 BTC", formatCurrency(1000.0, currencies.forId(1)).toString())
        // 0.123456784 has nine decimals; the ninth, a 4, rounds away and leaves eight.
        assertEquals("0.12345678 ETH", formatCurrency(0.123456784, currencies.forId(2)).toString())
    }

    /**
     * The rules hold declined_rules only when declinedRules is set, and the monthly limit is
     * always 15000. The defaults give a user with nothing blocked, 0.0 spent and a full limit of
     * 300.
     */
    private fun kyc(
        blocked: Boolean = false, declinedRules: Boolean = true, inProgress: Boolean = false, declined: Boolean = false,
        near: Boolean = false, spent: String? = "0.0", fullLimit: String? = "300"
    ) = KycStatusResponse(1, "a@b.c", KycStatus(1, "tier1", KycRules(
        if (declinedRules) DeclinedRules("upgrade", false, false) else null, blocked, "15000", fullLimit)),
        spent, false, inProgress, near, declined)

    @Test
    fun kycTierFollowsTheFirstMatchingRule() {
        // Together these cases show the precedence: verification in progress wins over declined,
        // and declined wins over a plain block. Being blocked picks VERIFICATION, DECLINED or
        // REGISTERED, while not being blocked picks the TIER2 variants.
        assertEquals(KycTier.VERIFICATION, kyc(blocked = true, inProgress = true, declined = true).statusID())
        assertEquals(KycTier.TIER2VERIFICATION, kyc(inProgress = true, declined = true).statusID())
        assertEquals(KycTier.DECLINED, kyc(blocked = true, declined = true).statusID())
        assertEquals(KycTier.TIER2DECLINED, kyc(declined = true).statusID())
        assertEquals(KycTier.REGISTERED, kyc(blocked = true).statusID())
        // With no declined_rules and nothing blocked, the user counts as tier 2, and
        // near_the_limit selects TIER2LIMIT.
        assertEquals(KycTier.TIER2LIMIT, kyc(declinedRules = false, near = true).statusID())
        assertEquals(KycTier.TIER2, kyc(declinedRules = false).statusID())
        assertEquals(KycTier.TIER1DEPOSIT, kyc(spent = null).statusID())
        // Set before the remaining cases, which expect a user who has already deposited.
        GlobalStorage.hasDeposited = true
        assertEquals(KycTier.TIER1, kyc().statusID())
        assertEquals(KycTier.TIER1PURCHASED, kyc(spent = "20").statusID())
        // Only the tiers with deposits blocked keep the user out of the wallet.
        assertFalse(kyc(blocked = true).canUseElipay())
        assertFalse(kyc(blocked = true, declined = true).canUseElipay())
        assertFalse(kyc(blocked = true, inProgress = true).canUseElipay())
        assertTrue(kyc(declined = true).canUseElipay())
        assertTrue(kyc(spent = "20").canUseElipay())
        // limitLeft is the full limit minus what was spent: 300 - 50 = 250.
        assertEquals(250.0, kyc(spent = "50").limitLeft(), 0.0)
        // With neither a spent amount nor a full limit, 100 is left, so a missing limit counts as
        // 100 and missing spending as nothing.
        assertEquals(100.0, kyc(spent = null, fullLimit = null).limitLeft(), 0.0)
    }

    @Test
    fun kycStatusFromTheBackendGivesTheUsersTier() = runBlocking {
        // The nanoTime in the email gives every run its own account.
        TestBackend.login(TestBackend.newUser("kyc${System.nanoTime()}@wallet.example", kyc = "registered"), "Secret123!")
        val registered = GlobalStorage.getKycStatus()
        assertEquals(KycTier.REGISTERED, registered.statusID())
        assertFalse(registered.canUseElipay())
        // Cleared so the second user's KYC status is fetched again instead of being served from
        // the first user's cache.
        GlobalStorage.clearCache()
        TestBackend.login(TestBackend.newUser("kyc${System.nanoTime()}@wallet.example"), "Secret123!")
        val tier1 = GlobalStorage.getKycStatus()
        assertEquals(KycTier.TIER1DEPOSIT, tier1.statusID())
        // A new user has spent nothing, so the whole limit of 100 is still left.
        assertEquals(100.0, tier1.limitLeft(), 0.0)
    }

    @Test
    fun pagedListLoadsPagesUntilTheEndWithoutDuplicates() {
        val server = (0 until 25).map { "t$it" }.toMutableList()
        val offsets = mutableListOf<Int>()
        // Unconfined runs each load on the calling thread until it first suspends, so with this
        // loader every fetch has finished before the next line runs.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        var failNext = false
        val list = PaginatedList(scope) { offset ->
            offsets += offset
            if (failNext) { failNext = false; throw IOException("offline") }
            val page = server.drop(offset).take(10)
            // next turns null once offset + 10 reaches the server's size; for example, offset 20
            // of 26 items ends the list.
            PaginatedResponse(server.size, page.size, if (offset + 10 < server.size) "next" else null, null, page)
        }
        var errors = 0
        list.onError = { errors++ }
        list.loadNextPage()
        assertEquals(10, list.size)
        list[4]
        // Reading row 4 of 10 fetched nothing more.
        assertEquals(listOf(0), offsets)
        // A new transaction arrives at the head: the next page repeats "t9", which is not added twice.
        server.add(0, "new")
        failNext = true
        // This access starts the fetch at offset 10, which throws. onError fires once and loading
        // is reset, so a later access can retry.
        list[6]
        assertEquals(1, errors)
        assertFalse(list.loading)
        list[6]
        // The fetches were 0, the failed 10, its retry at 10, then 20. That is the sum of the two
        // full pages fetched, although only 19 distinct rows were kept.
        assertEquals(listOf(0, 10, 10, 20), offsets)
        // "new" never appears, because it was inserted ahead of rows that had already been loaded.
        assertEquals((0 until 25).map { "t$it" }, list.toList())
        assertTrue(list.endReached)
        list[24]
        // Once the end is reached, reading the last row triggers no fetch.
        assertEquals(4, offsets.size)
    }

    @Test
    fun depositQrCodeCarriesTheWalletAddress() {
        TestBackend.login(TestBackend.newUser("qr${System.nanoTime()}@wallet.example"), "Secret123!")
        val btc = runBlocking { GlobalStorage.getCurrencies().forId(1) }
        val intent = Intent(RuntimeEnvironment.getApplication(), DepositActivity::class.java).putExtra("currency", btc)
        val deposit = Robolectric.buildActivity(DepositActivity::class.java, intent).setup().get()
        val address = deposit.findViewById<TextView>(R.id.wallet_address)
        // The address loads asynchronously, so the test waits for it before reading the QR image.
        TestBackend.await { address.text.isNotEmpty() }
        val qr = (deposit.findViewById<ImageView>(R.id.qrcode_image).drawable as BitmapDrawable).bitmap
        // The ARGB pixels feed RGBLuminanceSource, which needs one int per pixel, row by row.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))
        // PURE_BARCODE tells the zxing reader that the image holds only the code, with no rotation
        // or surrounding content.
        assertEquals(address.text.toString(), QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text)
    }

    @Test
    fun cancelledTaskEndsTheAwaitWithAnError() {
        var error: Exception? = null
        CoroutineScope(Dispatchers.Main).launch {
            // Tasks.forCanceled gives an already cancelled task, so the catch must receive an
            // exception from awaitTask.
            try { Tasks.forCanceled<String>().awaitTask() } catch (e: Exception) { error = e }
        }
        // Runs the coroutine posted to the main looper; without this, error would still be null at
        // the assertion.
        ShadowLooper.idleMainLooper()
        assertNotNull(error)
    }

    @Test
    fun viewShownWhileAnAnimatedHideRunsStaysShown() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val view = TextView(activity).also { activity.setContentView(it) }
        view.hide(animation = true)
        // At 150 ms the hide animation is still running.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)
        view.show()
        // Another 300 ms runs past the point where the hide would finish. The view must still be
        // visible at full alpha, so show overrode the pending hide.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(listOf(View.VISIBLE, 1f), listOf(view.visibility, view.alpha))
    }
}
