/*
 * Declares the Retrofit endpoints for deposits; each function is suspend, so callers run it in a
 * coroutine, and a non-2xx reply is thrown as an HttpException. A card deposit is sent either with
 * the full card fields or with a TokenizeReferenceID in place of the card fields that tokenizeCard
 * uploads. getCardTokens and deleteCardToken list and remove stored tokens, and
 * creditCardDepositStatus reads a deposit back by its reference ID. Calls that touch card data or
 * tokens carry the X-GCR-PC header; the card type, SEPA account and fee lookups send none.
 */
package com.dranetor.app.api.deposit

import com.dranetor.app.api.globalData.StatusResponse

import java.util.HashMap

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface DepositService  {
    @Multipart
    @POST("creditcard/deposit")
    suspend fun creditCardDepositRaw(
        @Header("X-GCR-PC") pcHeader: String,
        @Part("Amount") amount: String,
        @Part("CardNumber") cardNumber: String,
        @Part("CardExpDate") cardExpDate: String,
        @Part("CardSecurityCode") cardSecurityCode: String,
        @Part("CardHolderName") cardHolderName: String,
        @Part("ReferenceID") referenceID: String,
        @Part("CardHolderEmail") cardHolderEmail: String,
        @Part("StatementText") statementText: String,
        @Part("StatementDescription") statementDescription: String,
        @Part("Currency") currency: String = "EURT",
        @Part("BuyerIP") buyerIP: String = "127.0.0.1",
        @Part("TerminalID") terminalID: String = "term_1"
    ) : CardDepositResponse

    /**
     * Same endpoint as creditCardDepositRaw, but the card is named only by a token reference, so
     * no card number, expiry or security code travels in this request.
     */
    @Multipart
    @POST("creditcard/deposit")
    suspend fun creditCardDeposit(
        @Header("X-GCR-PC") pcHeader: String,
        @Part("Amount") amount: String,
        @Part("TokenizeReferenceID") tokenReferenceID: String,
        @Part("ReferenceID") referenceID: String,
        @Part("CardHolderEmail") cardHolderEmail: String,
        @Part("StatementText") statementText: String,
        @Part("StatementDescription") statementDescription: String,
        @Part("Currency") currency: String = "EURT",
        @Part("BuyerIP") buyerIP: String = "127.0.0.1",
        @Part("TerminalID") terminalID: String = "term_1"
    ) : CardDepositResponse

    /**
     * Same path as the deposit POSTs, but read with GET and matched by the reference_id query, and
     * sent without the X-GCR-PC header.
     */
    @GET("creditcard/deposit")
    suspend fun creditCardDepositStatus(
        @Query("reference_id") referenceID: String
    ) : StatusResponse

    /**
     * Returns Unit, so the reply body is dropped and success is known only by the call not
     * throwing.
     */
    @Multipart
    @POST("creditcard/tokenize")
    suspend fun tokenizeCard(
        @Header("X-GCR-PC") pcHeader: String,
        @Part("ReferenceID") referenceID: String,
        @Part("CardNumber") cardNumber: String,
        @Part("CardExpDate") cardExpDate: String,
        @Part("CardSecurityCode") cardSecurityCode: String,
        @Part("CardHolderEmail") cardHolderEmail : String,
        @Part("CardHolderFirstName") cardHolderFirstName : String,
        @Part("CardHolderLastName") cardHolderLastName: String,
        @Part("CardHolderAddress1") cardHolderAddress: String = "address#1",
        @Part("CardHolderZipCode") cardHolderZipCode: String = "12321",
        @Part("CardHolderCity") cardHolderCity: String = "City#1",
        @Part("CardHolderCountry") cardHolderCountry: String = "SL",
        @Part("BuyerIP") buyerIP: String = "127.0.0.1"
    )

    @GET("creditcard/tokenize")
    suspend fun getCardTokens(
        @Header("X-GCR-PC") pcHeader: String
    ) : List<CardToken>

    @HTTP(method = "DELETE", path = "creditcard/tokenize", hasBody = true)
    @FormUrlEncoded
    suspend fun deleteCardToken(
        @Header("X-GCR-PC") pcHeader: String,
        @Field("id") id: String
    )

    @GET("creditcard/type")
    suspend fun creditCardTypes() : List<CreditCardType>

    @GET("user/account/deposit")
    suspend fun getSepaAccounts() : List<SepaAccount>

    /**
     * The nullable return type lets a null body come back as null instead of failing the call.
     */
    @GET("deposit/fee")
    suspend fun depositFeeForCurrency(
        @Query("currency_id") currencyID: Int
    ) : HashMap<String,DepositFeeResponse>?

    companion object {
        // Plain string constants kept here for callers; nothing in this interface reads them.
        const val STATUS_SUCCESS = "depositSuccess"
        const val STATUS_FAILED = "depositFailed"
        const val STATUS_SECURE_REQUIRED = "3dSecureRequired"
        const val STATUS_VOIDED = "reservationVoided"
        const val STATUS_NONE = "none"
        const val STATUS_CAPTURE_STARTED = "captureStarted"
        const val STATUS_CAPTURE_FAILED = "captureFailed"
    }
}
