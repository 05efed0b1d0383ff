/*
 * Wraps three API calls in results and catches every exception, so callers receive an error value
 * instead of a throw. Only createKyc inspects the HTTP status. The other two wrap whatever the API
 * returns.
 */
package mob.exchange.tech.conn.data.repository.kyc.start

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.KycApi
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycFieldsResponse
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycStatusResponse
import mob.exchange.tech.conn.domain.models.common.base_result.BaseCoroutineResult
import retrofit2.HttpException

class KycStartRepository(
    private val api: KycApi
) : IKycStartRepository {

    override suspend fun createKyc(): BaseCoroutineResult<Boolean> {
        return try {
            val response = api.createKyc()
            // Any status other than 200, including other 2xx codes, becomes an HttpException
            // result rather than true.
            if (response.code() == 200) {
                BaseCoroutineResult(true)
            } else {
                BaseCoroutineResult(HttpException(response))
            }
        } catch (e: Exception) {
            BaseCoroutineResult(e)
        }
    }

    override suspend fun getKycFields(): BaseCoroutineResult<KycFieldsResponse> {
        return try {
            val response = api.getKycFields()
            // No status check here: the response object is passed through as the API returned it.
            BaseCoroutineResult(response)
        } catch (e: Exception) {
            BaseCoroutineResult(e)
        }
    }

    override suspend fun getKycStatus(): BaseCoroutineResult<KycStatusResponse> {
        return try {
            val response = api.getKycStatus()
            BaseCoroutineResult(response)
        } catch (e: Exception) {
            BaseCoroutineResult(e)
        }
    }
}
