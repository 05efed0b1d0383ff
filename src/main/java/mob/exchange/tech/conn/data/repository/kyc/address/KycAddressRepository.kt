/*
 * Sends address and personal data to KycApi in one update request and turns the HTTP reply into a
 * KycBaseResult. A failure while building or sending the request, or while reading the reply,
 * becomes an error result. Status 200 gives a list holding OK, and 422 gives the per-field address
 * errors parsed from the error body. Other statuses, and a 422 that names no recognized field,
 * become an HttpException result.
 */
package mob.exchange.tech.conn.data.repository.kyc.address

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.KycApi
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycFieldError
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycUpdateRequest
import mob.exchange.tech.conn.domain.models.kyc.KycAddress
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycPerson
import mob.exchange.tech.conn.domain.models.kyc.KycSaveAddressResult
import retrofit2.HttpException

/*
    Репозиторий ввода адреса
 */
class KycAddressRepository(private val api: KycApi) : IKycAddressRepository {

    override suspend fun setAddress(
        kycAddress: KycAddress,
        kycPerson: KycPerson
    ): KycBaseResult<java.util.ArrayList<KycSaveAddressResult>> {
        val response = try {
            // A missing country or nationality is sent as an empty code, and the birth date is
            // passed through KycPerson.formatFromUi first.
            val kycRequestValues = KycUpdateRequest(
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

            api.updateKyc(kycRequestValues)
        } catch (exception: Exception) {
            // Returns from the function inside catch, so response is always set when the status
            // check below runs.
            return KycBaseResult(exception)
        }

        try {
            when (response.code()) {
                200 -> {
                    return KycBaseResult(arrayListOf(KycSaveAddressResult.OK))
                }

                422 -> {
                    // A missing error body is parsed as an empty string.
                    val errors = getFieldsErrors(response.errorBody()?.string() ?: "")
                    return if (errors.isNotEmpty()) {
                        KycBaseResult(errors)
                    } else {
                        // Falls back to an HttpException when the body names none of the five
                        // known address fields.
                        KycBaseResult(HttpException(response))
                    }
                }

                else -> return KycBaseResult(HttpException(response))
            }
        } catch (exception: Exception) {
            return KycBaseResult(exception)
        }
    }

    // получить список ошибок при валидации адреса
    private fun getFieldsErrors(errorString: String): ArrayList<KycSaveAddressResult> {
        val result = arrayListOf<KycSaveAddressResult>()
        val errors = KycFieldError.getInstance(errorString).errors
        for (pair in errors) {
            // Keys outside the five address fields map to null and are dropped. For example,
            // errors on city and email give only CITY_IS_INCORRECT.
            val error = when (pair.key) {
                "address_1" -> KycSaveAddressResult.ADDRESS_1_IS_INCORRECT
                "address_2" -> KycSaveAddressResult.ADDRESS_2_IS_INCORRECT
                "city" -> KycSaveAddressResult.CITY_IS_INCORRECT
                "zip" -> KycSaveAddressResult.ZIP_IS_INCORRECT
                "country" -> KycSaveAddressResult.COUNTRY_IS_INCORRECT
                else -> null
            }
            if (error != null) {
                result.add(error)
            }
        }
        return result
    }
}
