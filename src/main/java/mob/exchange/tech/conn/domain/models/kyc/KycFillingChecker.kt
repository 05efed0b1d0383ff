/*
 * Contract for KYC form models that report whether their required fields are complete.
 */
package mob.exchange.tech.conn.domain.models.kyc

interface KycFillingChecker {

    fun isFilled(): Boolean
}
