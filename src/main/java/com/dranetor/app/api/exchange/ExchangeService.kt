/*
 * Declares the Retrofit endpoints for currency exchange as suspend functions, so each call must
 * run from a coroutine. Some endpoints only read data: supported currencies, instant amounts and
 * trends. Others price a conversion through convert, previewOffer, convertTransfer or converter,
 * or act on an existing offer through exchangeDetails and the confirm calls. The confirm endpoints
 * identify the offer only by the offer_id form field.
 */
package com.dranetor.app.api.exchange

import com.dranetor.app.api.deposit.CardDepositResponse
import com.dranetor.app.api.globalData.ConverterResponse
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Field
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ExchangeService {

    companion object {
        /**
         * A value callers can pass as feeStrategy to convert or previewOffer; it is sent as the
         * string as it stands.
         */
        const val FEE_STRATEGY_SUB = "subtraction"
    }

    @GET("exchange/currency/supported")
    suspend fun supportedCurrencies(): List<CurrencyTradeOption>

    @GET("exchange/amounts")
    suspend fun instantExchangeAmounts(): List<InstantAmountValue>

    @GET("exchange/currency/trend")
    suspend fun currencyTrends(): Map<String, Double>

    /**
     * Retrofit leaves out any query parameter whose value is null, so only the amounts and fee
     * strategy actually passed appear in the URL.
     */
    @GET("exchange/preview")
    suspend fun convert(
        @Query("currency_from") currencyFrom: Int,
        @Query("currency_to") currencyTo: Int,
        @Query("amount_from") amountFrom: String? = null,
        @Query("amount_to") amountTo: String? = null,
        @Query("fee_strategy") feeStrategy: String? = null
    ): ExchangeOffer

    /**
     * If convertFrom is null, the convert_from parameter is left out of the request, while amount
     * and address are always sent.
     */
    @GET("transfer/preview")
    suspend fun convertTransfer(
        @Query("currency") currency: Int,
        @Query("convert_from") convertFrom: Int? = null,
        @Query("amount") amount: String,
        @Query("address") address: String
    ): TransferExchangeResponse

    @GET("exchange/details/{id}")
    suspend fun exchangeDetails(
        @Path("id") id: String,
    ): ExchangeOffer

    @FormUrlEncoded
    @POST("exchange/confirm")
    suspend fun confirmOffer(
        @Field("offer_id") offerId: String
    ): ExchangeOffer

    /**
     * Sends card data as plain form fields, with priceChange in the X-GCR-PC header; Currency,
     * BuyerIP and TerminalID fall back to fixed strings unless the caller overrides them.
     */
    @FormUrlEncoded
    @POST("exchange/confirm/instant")
    suspend fun confirmOfferInstantRaw(
        @Header("X-GCR-PC") priceChange: String,
        @Field("offer_id") offerId: String,
        @Field("CardNumber") cardNumber: String,
        @Field("CardExpDate") cardExpDate: String,
        @Field("CardSecurityCode") cardSecurityCode: String,
        @Field("CardHolderName") holderName: String,
        @Field("ReferenceID") referenceId: String,
        @Field("CardHolderEmail") cardHolderEmail: String,
        @Field("StatementText") statementText: String,
        @Field("StatementDescription") statementDescription: String,
        @Field("Currency") currency: String = "EURT",
        @Field("BuyerIP") ip: String = "127.0.0.1",
        @Field("TerminalID") terminalId: String = "term_1"
    ): CardDepositResponse

    /**
     * Uses the same path as confirmOfferInstantRaw, but sends a TokenizeReferenceID in place of
     * the card number, expiry, security code and holder name.
     */
    @FormUrlEncoded
    @POST("exchange/confirm/instant")
    suspend fun confirmOfferInstant(
        @Header("X-GCR-PC") priceChange: String,
        @Field("offer_id") offerId: String,
        @Field("TokenizeReferenceID") tokenizeReferenceId: String,
        @Field("ReferenceID") referenceId: String,
        @Field("CardHolderEmail") cardHolderEmail: String,
        @Field("StatementText") statementText: String,
        @Field("StatementDescription") statementDescription: String,
        @Field("Currency") currency: String = "EURT",
        @Field("BuyerIP") ip: String = "127.0.0.1",
        @Field("TerminalID") terminalId: String = "term_1"
    ): CardDepositResponse

    @FormUrlEncoded
    @POST("converter")
    suspend fun converter(
        @Field("currency_from") currencyFrom: Int,
        @Field("currency_to") currencyTo: Int,
        @Field("amount") amount: String
    ): ConverterResponse

    @FormUrlEncoded
    @POST("exchange/preview")
    suspend fun previewOffer(
        @Field("currency_from") currencyFrom: Int,
        @Field("currency_to") currencyTo: Int,
        @Field("amount_from") amountFrom: String? = null,
        @Field("amount_to") amountTo: String? = null,
        @Field("fee_strategy") feeStrategy: String? = null
    ): ExchangeOffer

}
