/*
 * Runs the mobile-number KYC step on top of three repositories: a country list, a remote mobile
 * endpoint and a local KYC state holder. loadCountries fills an in-memory map from digits-only
 * dialing codes to countries and keeps the first country, and getKycMobile and getCountry read
 * both, so it should run first. After an OK save, or any non-null verify result, saveMobile and
 * verifyCode write an updated KycMobile back to kycRepository.
 */
package mob.exchange.tech.conn.domain.interactors.kyc.mobile

import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycSaveMobileResult
import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycVerifyMobileResult
import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.iso_country.IKycIsoCountryRepository
import mob.exchange.tech.conn.data.repository.kyc.mobile.IKycMobileRepository
import mob.exchange.tech.conn.domain.models.kyc.IsoCountry
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycMobile

class KycMobileInteractor (
    private val kycRepository: IKycRepository,
    private val kycMobileRepository: IKycMobileRepository,
    private val isoCountryRepository: IKycIsoCountryRepository,
) : IKycMobileInteractor {

    /**
     * The default country when the stored mobile state has no country; it stays null until
     * loadCountries runs.
     */
    private var firstCountry: IsoCountry? = null
    /**
     * Keyed by the digits-only dialing code, so "+44" is stored under "44". Countries with the
     * same code replace each other, so the last one in the list is kept.
     */
    private val phoneCountries = HashMap<String, IsoCountry>()

    override suspend fun loadCountries() {
        val countries = isoCountryRepository.getIsoCountries()
        val list = arrayListOf<IsoCountry>().apply { addAll(countries) }
        // first() throws NoSuchElementException if the repository returns no countries.
        firstCountry = list.first()
        list.forEach { country ->
            val phoneCode = getFormattedMobileCode(country.phoneNumber)
            phoneCountries[phoneCode] = country
        }

    }

    override fun getKycMobile(): KycMobile {
        return (kycRepository.getMobileState() ?: KycMobile()).let {
            // The first loaded country is used only when both country and code are empty, and any
            // stored phone number is kept. Before loadCountries runs, both fields fall back to
            // empty strings.
            return@let if (it.country.isEmpty() && it.countryCode.isEmpty())
                KycMobile(
                    country = firstCountry?.country ?: "",
                    countryCode = firstCountry?.phoneNumber ?: "",
                    phoneNumber = it.phoneNumber
                )
            else it
        }
    }

    override fun getCountry(mobileCode: String): String? {
        val phoneCode = getFormattedMobileCode(mobileCode)
        return phoneCountries[phoneCode]?.country
    }

    override suspend fun saveMobile(code: String, mobileNumber: String, country: String): KycBaseResult<KycSaveMobileResult> {
        val countryCode = getFormattedMobileCode(code)
        // This check runs after non-digits are stripped, so a code of just "+" counts as empty.
        if (countryCode.isEmpty() || mobileNumber.isEmpty()) return KycBaseResult(
            value = KycSaveMobileResult.INCORRECT_NUMBER,
            throwable = Throwable("Country code or mobile phone is empty")
        )

        val pattern = "\\D".toRegex()
        // Any non-digit in the number, such as a space or a leading plus, rejects it; the country
        // code has such characters stripped instead.
        if (pattern.containsMatchIn(mobileNumber)) return KycBaseResult(
            value = KycSaveMobileResult.INCORRECT_NUMBER,
            throwable = Throwable("Mobile phone contains not digit symbols")
        )

        // An already stored number is removed before a different one is saved
        if (getKycMobile().countryCode.isNotEmpty() && getKycMobile().phoneNumber.isNotEmpty()) {
            // If the stored code and number match the new ones, OK is returned without any network
            // call.
            if (getKycMobile().countryCode == countryCode && getKycMobile().phoneNumber == mobileNumber)
                return KycBaseResult(value = KycSaveMobileResult.OK)
            // The old number must be deleted before a new one is saved. A failed delete returns
            // its throwable here, so the new number is never sent.
            val deleteResult = kycMobileRepository.deleteMobile()
            deleteResult.error?.let {
                return KycBaseResult(throwable = it.throwable ?: Throwable("Error while delete mobile"))
            }
        }

        return kycMobileRepository.saveMobile(countryCode, mobileNumber).also { result ->
            when (result.value) {
                KycSaveMobileResult.OK -> {
                    val updatedUserInfo = KycMobile(
                        country = country,
                        countryCode = countryCode,
                        phoneNumber = mobileNumber
                    )
                    // Local state changes only on OK; verified is not passed, so it takes the
                    // KycMobile default.
                    kycRepository.setMobile(updatedUserInfo)
                }
                else -> { }
            }
        }
    }

    override suspend fun resendCode(code: String, mobileNumber: String): KycBaseResult<KycSaveMobileResult> {
        // Resending deletes and then re-saves the number. Unlike saveMobile, it does not validate
        // the input or update the stored state.
        val deleteResult = kycMobileRepository.deleteMobile()
        // Only a value of true goes on to save; false or null returns the delete error.
        return when (deleteResult.value) {
            true -> {
                val countryCode = getFormattedMobileCode(code)
                kycMobileRepository.saveMobile(countryCode, mobileNumber)
            }
            else -> KycBaseResult(error = deleteResult.error)
        }
    }

    override suspend fun verifyCode(code: String): KycBaseResult<KycVerifyMobileResult> {
        if (code.isEmpty()) return KycBaseResult(
            value = KycVerifyMobileResult.INCORRECT_CODE,
            throwable = Throwable("Code is empty")
        )
        return kycMobileRepository.verifyCode(code).also { result ->
            when (result.value) {
                // A null value leaves the stored state unchanged.
                null -> {}
                else -> {
                    // Nothing is written if no mobile state was stored.
                    kycRepository.getMobileState()?.let { oldMobile ->
                        val isVerified = result.value == KycVerifyMobileResult.OK
                        val updatedKycMobile = KycMobile(
                            country = oldMobile.country,
                            countryCode = oldMobile.countryCode,
                            phoneNumber = oldMobile.phoneNumber,
                            verified = isVerified
                        )
                        kycRepository.setMobile(updatedKycMobile)
                    }
                }
            }
        }
    }

    /**
     * Strips every non-digit, so "+1 (242)" becomes "1242". An input with no digits gives an empty
     * string.
     */
    override fun getFormattedMobileCode(code: String): String {
        val pattern = "\\D".toRegex()
        return code.replace(pattern, "")
    }
}
