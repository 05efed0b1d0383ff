/*
 * Mobile step data, filled only with a country code, a phone number and verified set to true; the
 * country name is not checked.
 */
package mob.exchange.tech.conn.domain.models.kyc

data class KycMobile(
    val country: String = "",
    val countryCode: String = "",
    val phoneNumber: String = "",
    val verified: Boolean = false,
) : KycFillingChecker {

    override fun isFilled(): Boolean {
        return countryCode.isNotEmpty() && phoneNumber.isNotEmpty() && verified
    }
}
