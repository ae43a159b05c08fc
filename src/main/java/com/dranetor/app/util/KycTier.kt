/*
 * Enumerates eleven KYC tier constants, with UNKNOWN declared last.
 */
package com.dranetor.app.util

enum class KycTier {
	REGISTERED,
	VERIFICATION,
	DECLINED,
	TIER2DECLINED,
	TIER2VERIFICATION,
	TIER1DEPOSIT,
	TIER1,
	TIER1PURCHASED,
	TIER2,
	TIER2LIMIT,
	UNKNOWN
}
