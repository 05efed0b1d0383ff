/*
 * Result of checking a KYC mobile verification code: accepted or rejected.
 */
package mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile

enum class KycVerifyMobileResult {
    OK, INCORRECT_CODE
}
