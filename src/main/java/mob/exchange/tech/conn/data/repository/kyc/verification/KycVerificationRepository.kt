/*
 * Performs the KYC operations over KycApi and turns every outcome into a KycBaseResult. A
 * successful response is wrapped as a value, and a failing status code or an exception thrown by a
 * call is wrapped as an error, so these are returned rather than thrown.
 */
package mob.exchange.tech.conn.data.repository.kyc.verification

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.KycApi
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycStatusResponse
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import retrofit2.HttpException

class KycVerificationRepository(
	private val api: KycApi
) : IKycVerificationRepository {

	override suspend fun resetRejectedStatus(): KycBaseResult<Boolean> {
		return try {
			val result = api.resetRejectedStatus()
			// Only status 200 counts as success. Any other code, even another 2xx such as 204,
			// becomes an HttpException built from the response and is returned inside the result.
			if (result.code() == 200) {
				KycBaseResult(true)
			} else {
				val ex = HttpException(result)
				KycBaseResult(ex)
			}
		} catch (e: Exception) {
			KycBaseResult(e)
		}
	}

	override suspend fun submit(): KycBaseResult<Boolean> {
		return try {
			val result = api.requestKyc()
			if (result.code() == 200) {
				KycBaseResult(true)
			} else {
				val ex = HttpException(result)
				KycBaseResult(ex)
			}
		} catch (e: Exception) {
			KycBaseResult(e)
		}
	}

	override suspend fun getKycStatus(): KycBaseResult<KycStatusResponse> {
		return try {
			// There is no status-code check here, so only exceptions thrown by the call become
			// failures.
			KycBaseResult(api.getKycStatus())
		} catch (e: Exception) {
			KycBaseResult(e)
		}
	}
}
