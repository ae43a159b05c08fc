package com.dranetor.app.api.error

/**
 * code holds the server string, and lookup by forCode compares it exactly and case-sensitively.
 */
enum class ApiErrorType(val code: String) {
    THROTTLED("throttled"),
    VALIDATION_ERROR("validationError"),
    GENERAL_VALIDATION_ERROR("notValid"),
    AUTHENTICATION_FAILED("authenticationFailed"),
    NOT_AUTHENTICATED("notAuthenticated"),
    INTEGRITY_ERROR("integrityError"),
    EXTERNAL_ADDRESS_INVALID("externalAddressInvalid"),
    INTERNAL_ADDRESS_INVALID("internalAddressInvalid"),
    WITHDRAW_NOT_ALLOWED_FOR_CURRENCY("withdrawNotAllowedForCurrency"),
    TRANSFER_LIMIT_EXCEEDED("transferLimitExceeded"),
    WITHDRAW_LIMIT_EXCEEDED_MIN("withdrawLimitExceededMin"),
    WITHDRAW_LIMIT_EXCEEDED_MAX("withdrawLimitExceededMax"),
    /**
     * WALLET_MISSING has the same code. forCode returns the first match in declaration order, so
     * "missingWallet" resolves here, and reordering would change the result.
     */
    MISSING_WALLET("missingWallet"),
    /**
     * Lookup uses the code string, so "invalidTokenProvided" yields WITHDRAW_EXPIRED.
     */
    WITHDRAW_EXPIRED("invalidTokenProvided"),
    WITHDRAW_FAILED("withdrawFailed"),
    TIER_MONTHLY_LIMIT_EXCEEDED("tierMonthlyLimitExceeded"),
    ACCESS_UNAUTHORIZED("unauthorizedAccess"),
    ACCESS_FORBIDDEN("forbiddenAccess"),
    ACCOUNT_BLOCKED("accountBlocked"),
    ACCOUNT_LOCKED("accountLocked"),
    ADDRESS_MISSING("addressMissing"),
    ADDRESS_NOT_FOUND("addressNotFound"),
    ADDRESS_NO_BILLING("billingAddressMissing"),
    CART_MISSING("missingCart"),
    CART_MISSING_PRODUCT("missingProductInChart"),
    CART_ALREADY_CLOSED("cartAlreadyClosed"),
    CURRENCY_RATE_MISSING("missingCurrencyRate"),
    CURRENCY_NETWORK_DIFFERENT_FROM_WALLETS("currencyNetwork"),
    EMAIL_NOT_IN_KYC("emailIsNotInKycRegTable"),
    EMAIL_NOT_SENT("emailNotSent"),
    EMAIL_NOT_CONFIRMED("emailNotConfirmed"),
    SUSPENSION_EMAIL_SENT("suspensionEmailSent"),
    INVALID_AUTH_TYPE("invalidAuthType"),
    INVALID_CREDENTIALS("invalidCredentials"),
    INVALID_VAL_SUPPORTS_CRYPTO("invalidValueForSupportsCrypto"),
    INVALID_XML_FORMAT("invalidXmlFormat"),
    INVALID_CSV_FORMAT("invalidCsvFormat"),
    INVALID_AUTH_CREDENTIALS("invalidApiKeyOrSecret"),
    IMAGE_NOT_FOUND("imageNotFound"),
    IMAGE_PERMISSION_DENIED("imagePermissionDenied"),
    ORDER_MISSING("missingOrder"),
    ORDER_WITHOUT_ADDRESS("orderMissingAddress"),
    ORDER_NOT_ALLOWED("orderNotAllowed"),
    ORDER_BY_ID_MISSING("orderNotFoundById"),
    PASS_LENGTH_ERR("passwordLengthError"),
    PASS_CONTENT_ERR("passwordContentError"),
    PASS_INVALID("invalidPassword"),
    PAYMENT_PROCESSED("paymentProcessed"),
    PAYMENT_NOT_PROCESSED("paymentNotProcessed"),
    PAYMENT_AUTOCLOSED("paymentAutoClosed"),
    PERMISSION_DENIED("permissionDenied"),
    PRODUCT_OUT_OF_STOCK("productOutOfStock"),
    PRODUCT_INSUFFICIENT_AMOUNT("productInsufficientAmount"),
    PRODUCT_NOT_HOT_DEAL("productNotHotDeal"),
    PRODUCT_DELETED("productDeleted"),
    PRODUCT_NO_NAME("productMissingName"),
    PRODUCT_IMAGE_NO_URL("productImageMissingURL"),
    PRODUCT_EDITING_ERR("productEditingError"),
    PRODUCT_GROUP_EDITING_ERR("productGroupEditingError"),
    PRODUCT_BRAND_EDITING_ERR("productBrandEditingError"),
    QUERY_NO_PRODUCT("queryMissingProduct"),
    QUERY_NO_CART("queryMissingCart"),
    QUERY_NO_ORDER("queryMissingOrder"),
    CANT_TRANSFER_TO_MERCHANT("cantTransferToMerchant"),
    SESSION_INVALID("invalidSession"),
    SOURCE_DELETED("sourceDeleted"),
    SOURCE_BY_ID_MISSING("sourceNotFoundById"),
    TOKEN_NULL_OR_BLANK("tokenIsNullOrBlank"),
    TOKEN_MISSING_USER("userNotFoundForToken"),
    TRANSACTION_ALREADY_REGISTERED("transactionAlreadyregistered"),
    USER_EMAIL_TAKEN("userEmailTaken"),
    USER_BY_ID_MISSING("userNotFoundById"),
    USER_BY_EMAIL_MISSING("userNotFoundByEmail"),
    USER_BY_TOKEN_MISSING("userNotFoundByToken"),
    USER_NOT_MERCHANT("userNotMerchant"),
    USER_SUSPENDED_TEMPORARY("userTemporarySuspended"),
    USER_NOT_CONFIRMED("userNotConfirmed"),
    WALLET_MISSING("missingWallet"),
    WALLET_MISSING_ADDR("missingWalletAddress"),
    WALLET_ADDRESS_HAS_NO_CRYPTO_PAYMENT("walletHasNoCryptoPayment"),
    WITHDRAW_TIMEOUT("withdrawTimeout"),
    WITHDRAW_CURRENCY_ELIVIP("withdrawingWithEliVipCurrency"),
    PROFILE_NOT_EXISTS("profileNotExists"),
    PROFILE_ALREADY_CREATED("profileAlreadyCreated"),
    DOCUMENT_ALREADY_CREATED("documentAlreadyCreated"),
    FRONT_IMAGE_MISSING("frontImageMissing"),
    BACK_IMAGE_MISSING("backImageMissing"),
    TEST_ERROR("testError"),
    PAYMENT_NOT_CANCELLABLE("paymentNotRevertibleFailure"),
    PAYMENT_NOT_FOUND("paymentNotFound"),
    UNCOMPLETED_KYC("uncompletedKYC"),
    TIER_LIMIT_EXCEEDED("tierLimitExceeded"),
    NOT_MERCHANT("notMerchant"),
    MERCHANT_CANT_WITHDRAW("merchantCantWithdraw"),
    BILL_PHOTO_MISSING("missingBillPhoto"),
    BILL_PHOTO_EXISTS("billPhotoAlreadyExists"),
    PAYMENT_QUESTION_EXISTS("paymentQuestionAlreadyExists"),
    PAYMENT_ANSWER_EXISTS("paymentAnswerAlreadyExists"),
    PAYMENT_RATING_EXISTS("paymentRatingAlreadyExists"),
    LOYALTY_EXPIRED("loyaltyExpired"),
    DEPRECATED_APP_VERSION("deprecatedAppVersion"),
    DEPOSIT_FAILED("depositTransactionFinishedFailed"),
    /**
     * Fallback for null or unlisted codes. The string "unknown" also lands here.
     */
    UNKNOWN("unknown");

    companion object {
        /**
         * Does a linear scan over a fresh values() array on every call. For example, "throttled"
         * gives THROTTLED, while "Throttled" or null gives UNKNOWN.
         */
        fun forCode(code: String?) =
            values().find { it.code == code } ?: UNKNOWN
    }

}
