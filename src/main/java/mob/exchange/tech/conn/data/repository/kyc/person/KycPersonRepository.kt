/*
 * Builds an update request from the person and address data, sends it through the API, and turns
 * the HTTP status into a result. Status 200 yields a single success entry. For 422,
 * getFieldsErrors parses the error body into per-field invalid markers. If none of those match, it
 * falls back to an HttpException. Other statuses and thrown exceptions become error results.
 */
package mob.exchange.tech.conn.data.repository.kyc.person

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.KycApi
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycFieldError
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycUpdateRequest
import mob.exchange.tech.conn.domain.models.kyc.KycAddress
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycPerson
import mob.exchange.tech.conn.domain.models.kyc.KycSavePersonResult
import retrofit2.HttpException

class KycPersonRepository(
    private val api: KycApi
) : IKycPersonRepository {
    override suspend fun setPerson(
        kycPerson: KycPerson,
        kycAddress: KycAddress
    ): KycBaseResult<ArrayList<KycSavePersonResult>> {
        return try {
            // A missing country or nationality is sent as an empty code rather than null. The
            // birthday goes through KycPerson.formatFromUi before sending.
            val request = KycUpdateRequest(
                kycAddress.addressFirst,
                kycAddress.addressSecond,
                kycAddress.city,
                kycAddress.postcode,
                kycAddress.country?.codeV2 ?: "",
                kycPerson.firstName,
                kycPerson.lastName,
                KycPerson.formatFromUi(kycPerson.birthDay),
                kycPerson.nationality?.codeV2 ?: ""
            )
            val response = api.updateKyc(request)
            when (response.code()) {
                200 -> {
                    KycBaseResult(arrayListOf(KycSavePersonResult.SUCCESS))
                }
                // Validation failure: map the rejected fields, if any are known
                422 -> {
                    val errorsString = response.errorBody()?.string()
                    // A missing error body becomes an empty string before parsing.
                    val fields = getFieldsErrors(errorsString.orEmpty())
                    if (fields.isNotEmpty()) {
                        KycBaseResult(fields)
                    } else {
                        // A 422 whose body names none of the four mapped fields is reported like
                        // any other HTTP failure.
                        KycBaseResult(HttpException(response))
                    }
                }
                else -> {
                    KycBaseResult(HttpException(response))
                }
            }
        } catch (e: Exception) {
            // Catches exceptions from building the request, from the call itself, and from reading
            // or parsing the error body.
            KycBaseResult(e)
        }
    }

    private fun getFieldsErrors(errorString: String): ArrayList<KycSavePersonResult> {
        val errors = KycFieldError.getInstance(errorString).errors
        val fields = arrayListOf<KycSavePersonResult>()
        // Keys other than the four mapped names are ignored, so address errors add nothing. For
        // example, keys first_name and city give just FIRST_NAME_IS_INVALID.
        errors.keys.forEach { key ->
            when (key) {
                "first_name" -> {
                    fields.add(KycSavePersonResult.FIRST_NAME_IS_INVALID)
                }
                "last_name" -> {
                    fields.add(KycSavePersonResult.LAST_NAME_IS_INVALID)
                }
                "birthday" -> {
                    fields.add(KycSavePersonResult.BIRTHDAY_IS_INVALID)
                }
                "nationality" -> {
                    fields.add(KycSavePersonResult.NATIONALITY_IS_INVALID)
                }
            }
        }
        return fields
    }
}
