/*
 * Holds app-wide session state and lazily fetched reference data in one shared object. Each get
 * method checks whether its field is null or its timestamp in cacheMap has passed that entry's
 * window. If either holds, it calls the matching ElipayApi endpoint, records the fetch time and
 * returns the stored value. cacheExpired reads those timestamps, clear drops one of them, and
 * clearCache nulls the session fields and drops all timestamps, so every getter refetches on its
 * next call. The other vars are plain shared state with no caching logic.
 */
package com.dranetor.app.api

import com.dranetor.app.R
import com.dranetor.app.api.auth.User
import com.dranetor.app.api.deposit.CardToken
import com.dranetor.app.api.deposit.CreditCardType
import com.dranetor.app.api.exchange.InstantAmountValue
import com.dranetor.app.api.globalData.Country
import com.dranetor.app.api.globalData.Currency
import com.dranetor.app.api.profile.KycStatusResponse
import com.dranetor.app.api.profile.RewardConfig
import com.dranetor.app.api.stores.StoreCategory

import java.util.Calendar

object GlobalStorage {
    var cardTokens: List<CardToken>? = null
    var cardTypes: List<CreditCardType>? = null
    var categories: List<StoreCategory>? = null
    var countries: List<Country>? = null
    var currencies: List<Currency>? = null
    var currencyTrends: Map<String, Double>? = null
    var instantAmountValues: List<InstantAmountValue>? = null
    var kycStatus: KycStatusResponse? = null
    var rewardConfig: RewardConfig? = null
    var token: String? = null
    /**
     * Maps integer transaction type codes to string resource ids; a code outside 0 to 7 has no
     * entry, so a lookup returns null.
     */
    var transactionTypes: Map<Int, Int> = mapOf(
        0 to R.string.transaction_purchase,
        1 to R.string.transaction_deposit,
        2 to R.string.transaction_withdrawal,
        3 to R.string.transaction_reward,
        4 to R.string.transaction_profit,
        5 to R.string.transaction_transfer,
        6 to R.string.transaction_refund,
        7 to R.string.purchased,
    )
    var user: User? = null
    /**
     * Passed to the card token endpoint in getCardTokens; clearCache leaves it unchanged.
     */
    var keyPart: String = ""
    var hasDeposited: Boolean = false
    var referralCode: String? = null
    var firebaseMessageToken: String? = null

    /**
     * Fetch time in epoch milliseconds per getter key; a key missing here counts as expired.
     */
    private val cacheMap = hashMapOf<String, Long>()

    /**
     * A missing key gives a start of 0, so expiry falls seconds after the epoch and the result is
     * true. With a stamp of 1,000,000 ms and a window of 300, expiry is 1,300,000 ms. Because the
     * comparison is strictly greater, that yields false at 1,300,000 ms and true at 1,300,001 ms.
     */
    private fun cacheExpired(cacheKey: String, expirationInSeconds: Int = 30): Boolean {
        val startTime = cacheMap[cacheKey] ?: 0L
        val nowTime = Calendar.getInstance().timeInMillis
        val expirationTime = Calendar.getInstance().apply {
            timeInMillis = startTime
            add(Calendar.SECOND, expirationInSeconds)
        }.timeInMillis
        return nowTime > expirationTime
    }

    /**
     * Drops only the stamp, so the stored value stays but the matching getter refetches on its
     * next call; keyName must equal the string that getter uses, such as "kycStatus".
     */
    fun clear(keyName: String) {
        cacheMap.remove(keyName)
    }

    /**
     * cardTokens, cardTypes, categories, currencyTrends and instantAmountValues keep their values,
     * but with every stamp gone their getters refetch too; keyPart, hasDeposited, referralCode and
     * firebaseMessageToken stay as they are.
     */
    fun clearCache() {
        currencies = null
        countries = null
        kycStatus = null
        rewardConfig = null
        token = null
        user = null
        cacheMap.clear()
    }

    /**
     * Every getter stamps the time when it fetches, so an entry expires its window after the fetch.
     * A failed fetch throws before the stamp and leaves the old value in place.
     */
    suspend fun getCardTokens(): List<CardToken> {
        // The stamp is keyed only by "cardTokens", not by keyPart, so if keyPart changes within
        // 300 seconds this still returns tokens fetched with the previous one.
        if (cardTokens == null || cacheExpired("cardTokens", 300)) {
            cardTokens = ElipayApi.deposit.getCardTokens(keyPart)
            cacheMap["cardTokens"] = Calendar.getInstance().timeInMillis
        }

        return cardTokens!!
    }

    suspend fun getCardTypes(): List<CreditCardType> {
        if (cardTypes == null || cacheExpired("cardTypes", 300)) {
            cardTypes = ElipayApi.deposit.creditCardTypes()
            cacheMap["cardTypes"] = Calendar.getInstance().timeInMillis
        }

        return cardTypes!!
    }

    suspend fun getCategories(): List<StoreCategory> {
        if (categories == null || cacheExpired("categories", 300)) {
            categories = ElipayApi.stores.getCategories(true)
            cacheMap["categories"] = Calendar.getInstance().timeInMillis
        }

        return categories!!
    }

    suspend fun getCountries(): List<Country> {
        if (countries == null || cacheExpired("countries", 300)) {
            countries = ElipayApi.globalData.getCountries()
            cacheMap["countries"] = Calendar.getInstance().timeInMillis
        }

        return countries!!
    }

    suspend fun getCurrencies(): List<Currency> {
        if (currencies == null || cacheExpired("currencies", 300)) {
            currencies = ElipayApi.globalData.getCurrencies()
            cacheMap["currencies"] = Calendar.getInstance().timeInMillis
        }

        // Sorting builds a new list on each call; the stored list keeps the order the API
        // returned.
        return currencies!!.sortedBy { it.order }
    }

    suspend fun getCurrencyTrends(): Map<String, Double> {
        if (currencyTrends == null || cacheExpired("currencyTrends", 300)) {
            currencyTrends = ElipayApi.exchange.currencyTrends()
            cacheMap["currencyTrends"] = Calendar.getInstance().timeInMillis
        }

        return currencyTrends!!
    }

    suspend fun getInstantAmountValues(): List<InstantAmountValue> {
        // A window of 3000 seconds, which is 50 minutes and ten times the 300 seconds most other
        // getters use.
        if (instantAmountValues == null || cacheExpired("instantAmountValues", 3000)) {
            instantAmountValues = ElipayApi.exchange.instantExchangeAmounts()
            cacheMap["instantAmountValues"] = Calendar.getInstance().timeInMillis
        }

        return instantAmountValues!!
    }

    suspend fun getKycStatus(): KycStatusResponse {
        // No window is passed, so the 30-second default applies, the shortest of all the getters.
        if (kycStatus == null || cacheExpired("kycStatus")) {
            kycStatus = ElipayApi.profile.getKycStatus()
            cacheMap["kycStatus"] = Calendar.getInstance().timeInMillis
        }

        return kycStatus!!
    }

    suspend fun getRewardConfig(): RewardConfig {
        if (rewardConfig == null || cacheExpired("rewardConfig", 300)) {
            rewardConfig = ElipayApi.profile.getRewardConfig()
            cacheMap["rewardConfig"] = Calendar.getInstance().timeInMillis
        }

        return rewardConfig!!
    }
}
