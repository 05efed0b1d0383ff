/*
 * Declares the contract for the mobile-number step of KYC. It covers loading countries, reading
 * the stored mobile state and finding a country by dialing code. It also covers saving, resending
 * and verifying a number, with each result wrapped in KycBaseResult.
 */
package mob.exchange.tech.conn.domain.interactors.kyc.mobile

import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycSaveMobileResult
import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycVerifyMobileResult
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycMobile

interface IKycMobileInteractor {

    suspend fun loadCountries()
    fun getKycMobile(): KycMobile
    fun getCountry(mobileCode: String): String?
    suspend fun saveMobile(code: String, mobileNumber: String, country: String): KycBaseResult<KycSaveMobileResult>
    suspend fun resendCode(code: String, mobileNumber: String): KycBaseResult<KycSaveMobileResult>
    suspend fun verifyCode(code: String): KycBaseResult<KycVerifyMobileResult>
    fun getFormattedMobileCode(code: String): String
}
