/*
 * Defines the KYC phone steps: save a number with its country code, delete it, and verify the code
 * sent to it, each wrapped in KycBaseResult.
 */
package mob.exchange.tech.conn.data.repository.kyc.mobile

import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycSaveMobileResult
import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycVerifyMobileResult
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult

interface IKycMobileRepository {

    suspend fun saveMobile(countryCode: String, phone: String): KycBaseResult<KycSaveMobileResult>

    suspend fun deleteMobile(): KycBaseResult<Boolean>

    suspend fun verifyCode(code: String): KycBaseResult<KycVerifyMobileResult>

}
