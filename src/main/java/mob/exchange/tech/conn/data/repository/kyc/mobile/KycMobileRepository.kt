/*
 * Sends KYC phone-number requests through KycApi and turns each HTTP response into a KycBaseResult
 * instead of throwing. A 200 response maps to a success value. For save and verify, a 406 whose
 * JSON error body carries a known message maps to a domain outcome: incorrect number or incorrect
 * code. Any other status becomes a wrapped HttpException, and exceptions thrown by the call itself
 * are also caught and wrapped.
 */
package mob.exchange.tech.conn.data.repository.kyc.mobile

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import retrofit2.HttpException

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.KycApi
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycErrorResponse
import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycSaveMobileRequest
import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycSaveMobileResult
import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycVerifyMobileRequest
import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycVerifyMobileResult
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult

/**
 * Compared exactly with the message of a 406 error body; any other wording, case or spacing falls
 * through to a generic HttpException.
 */
private const val INCORRECT_PHONE_NUMBER = "Incorrect phone number"

private const val INCORRECT_VERIFICATION_CODE = "Verification code is incorrect"

class KycMobileRepository(private val api: KycApi): IKycMobileRepository {

    private val gson = Gson()

    override suspend fun saveMobile(countryCode: String, phone: String): KycBaseResult<KycSaveMobileResult> {
        try {
            val response = api.saveMobile(KycSaveMobileRequest(countryCode, phone))
            when (response.code()) {
                200 -> {
                    return KycBaseResult(KycSaveMobileResult.OK)
                }
                406 -> {
                    // A missing body becomes an empty string, which cannot match the expected
                    // message and so ends in an HttpException.
                    val errorBody = response.errorBody()?.string() ?: ""
                    val errorResponse = getErrorResponse(errorBody)
                    return if (errorResponse?.message == INCORRECT_PHONE_NUMBER) {
                        KycBaseResult(KycSaveMobileResult.INCORRECT_NUMBER)
                    } else {
                        KycBaseResult(HttpException(response))
                    }
                }
                else -> {
                    return KycBaseResult(HttpException(response))
                }
            }
        } catch (e: Exception) {
            // Covers network and body-reading failures from the call above, so callers get them
            // inside the result.
            return KycBaseResult(e)
        }
    }

    /**
     * Only a 200 response yields true; this method never returns a false value.
     */
    override suspend fun deleteMobile(): KycBaseResult<Boolean> {
        try {
            val response = api.deleteMobile()
            when (response.code()) {
                200 -> {
                    return KycBaseResult(true)
                }
                else -> {
                    return KycBaseResult(HttpException(response))
                }
            }
        } catch (e: Exception) {
            return KycBaseResult(e)
        }
    }

    override suspend fun verifyCode(code: String): KycBaseResult<KycVerifyMobileResult> {
        try {
            val response = api.verifyMobileCode(KycVerifyMobileRequest(code))
            when (response.code()) {
                200 -> {
                    return KycBaseResult(KycVerifyMobileResult.OK)
                }
                406 -> {
                    val errorBody = response.errorBody()?.string() ?: ""
                    val errorResponse = getErrorResponse(errorBody)
                    return if (errorResponse?.message == INCORRECT_VERIFICATION_CODE) {
                        KycBaseResult(KycVerifyMobileResult.INCORRECT_CODE)
                    } else {
                        KycBaseResult(HttpException(response))
                    }
                }
                else -> {
                    return KycBaseResult(HttpException(response))
                }
            }
        } catch (e: Exception) {
            return KycBaseResult(e)
        }
    }

    /**
     * Returns null when the body is not valid JSON, so callers fall back to an HttpException
     * rather than failing on a malformed error body.
     */
    private fun getErrorResponse(errorString: String): KycErrorResponse? {
        return try {
            gson.fromJson(errorString, KycErrorResponse::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

}
