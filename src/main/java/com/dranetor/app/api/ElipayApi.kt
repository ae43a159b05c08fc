/*
 * Builds one shared HTTP stack for the wallet backend and exposes one Retrofit service proxy per
 * API area. init creates an OkHttp client with interceptors and four-minute timeouts, then a
 * Retrofit instance on top of it. init must run before any service property is first read, because
 * each lazy initializer reads retrofit, and reading an unassigned lateinit throws
 * UninitializedPropertyAccessException. Each proxy is created once and keeps whichever Retrofit
 * instance existed at that moment.
 */
package com.dranetor.app.api

import android.content.Context

import com.dranetor.app.api.auth.AuthService
import com.dranetor.app.api.balance.BalanceService
import com.dranetor.app.api.deposit.DepositService
import com.dranetor.app.api.exchange.ExchangeService
import com.dranetor.app.api.exchange.InstantAmountValue
import com.dranetor.app.api.exchange.InstantAmountValueConverter
import com.dranetor.app.api.globalData.GlobalDataService
import com.dranetor.app.api.loyalty.LoyaltyService
import com.dranetor.app.api.messaging.MessagingService
import com.dranetor.app.api.payment.PaymentService
import com.dranetor.app.api.profile.ProfileService
import com.dranetor.app.api.stores.StoreService
import com.dranetor.app.api.ticker.TickerService
import com.dranetor.app.api.transaction.TransactionService
import com.dranetor.app.api.wallet.WalletService
import com.google.gson.GsonBuilder

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import java.util.concurrent.TimeUnit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ElipayApi {

    lateinit var client: OkHttpClient
        private set
    lateinit var retrofit: Retrofit
        private set

    /**
     * Calling init again replaces client and retrofit, but service proxies already created by
     * their lazy delegates keep using the earlier Retrofit instance.
     */
    fun init(context: Context) {
        val clientBuilder = OkHttpClient.Builder()

        val logging = HttpLoggingInterceptor()
        // At level NONE the interceptor logs nothing, so request and response bodies stay out of
        // the log unless this level is raised.
        logging.level = HttpLoggingInterceptor.Level.NONE
        // The application interceptor runs once per call, while the three network interceptors run
        // in the order added on each network request, redirects included.
        clientBuilder
            .addInterceptor(logging)
            .addNetworkInterceptor(CrashlyticsLoggingInterceptor())
            .addNetworkInterceptor(AppInfoHeadersInterceptor(context))
            .addNetworkInterceptor(TokenAuthorizationInterceptor())
            .connectTimeout(4, TimeUnit.MINUTES)
            .readTimeout(4, TimeUnit.MINUTES)
            .writeTimeout(4, TimeUnit.MINUTES)

        client = clientBuilder.build()

        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(InstantAmountValue::class.java, InstantAmountValueConverter())

        // Retrofit asks converter factories in order, so the scalars factory handles String and
        // primitive bodies before Gson would try to parse them as JSON.
        retrofit = Retrofit.Builder()
            .baseUrl(getApiUrl(context))
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
            .build()
    }

    fun getApiUrl(context: Context): String {
        // Retrofit rejects a base URL whose path does not end in "/". The system property
        // "elipay.api.url" points the app at another backend (e.g. a local stand-in).
        return System.getProperty("elipay.api.url") ?: "https://api.wallet.example/v2/"
    }

    // Services are created on demand, on first access.

    val auth: AuthService by lazy {
        retrofit.create(AuthService::class.java)
    }

    val balance: BalanceService by lazy {
        retrofit.create(BalanceService::class.java)
    }

    val payment: PaymentService by lazy {
        retrofit.create(PaymentService::class.java)
    }

    val profile: ProfileService by lazy {
        retrofit.create(ProfileService::class.java)
    }

    val messaging: MessagingService by lazy {
        retrofit.create(MessagingService::class.java)
    }

    val transaction: TransactionService by lazy {
        retrofit.create(TransactionService::class.java)
    }

    val globalData: GlobalDataService by lazy {
        retrofit.create(GlobalDataService::class.java)
    }

    val wallet: WalletService by lazy {
        retrofit.create(WalletService::class.java)
    }

    val loyalty: LoyaltyService by lazy {
        retrofit.create(LoyaltyService::class.java)
    }

    val ticker: TickerService by lazy {
        retrofit.create(TickerService::class.java)
    }

    val stores: StoreService by lazy {
        retrofit.create(StoreService::class.java)
    }

    val deposit: DepositService by lazy {
        retrofit.create(DepositService::class.java)
    }

    /**
     * Without validateEagerly on the builder, Retrofit checks each interface method's annotations
     * only when that method is first called, so a bad declaration fails at call time rather than
     * here.
     */
    val exchange: ExchangeService by lazy {
        retrofit.create(ExchangeService::class.java)
    }
}
