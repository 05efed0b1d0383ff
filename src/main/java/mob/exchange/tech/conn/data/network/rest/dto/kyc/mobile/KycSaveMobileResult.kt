/*
 * Result of saving a KYC mobile number: accepted or rejected as incorrect.
 */
package mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile

enum class KycSaveMobileResult {
    OK, INCORRECT_NUMBER
}
