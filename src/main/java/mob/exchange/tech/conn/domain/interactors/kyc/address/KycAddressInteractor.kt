/*
 * Validates an address, clears any rejection status, then submits the address together with the
 * cached person through the address repository. The address is written back to the KYC cache only
 * when the first returned result is OK. getAddress reads that cache and falls back to an empty
 * KycAddress.
 */
package mob.exchange.tech.conn.domain.interactors.kyc.address

import java.util.ArrayList

import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.address.IKycAddressRepository
import mob.exchange.tech.conn.data.repository.kyc.verification.IKycVerificationRepository
import mob.exchange.tech.conn.domain.interactors.kyc.KycBaseInteractor
import mob.exchange.tech.conn.domain.models.kyc.KycAddress
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycSaveAddressResult

class KycAddressInteractor(
    private val kycRepository: IKycRepository,
    private val addressRepository: IKycAddressRepository,
    verificationRepository: IKycVerificationRepository,
) : KycBaseInteractor(kycRepository, verificationRepository), IKycAddressInteractor {

    override fun getAddress(): KycAddress {
        return kycRepository.getAddressState() ?: KycAddress()
    }

    override suspend fun setAddress(address: KycAddress): KycBaseResult<ArrayList<KycSaveAddressResult>> {

        // Checks stop at the first failure, so the list holds one error; e.g. a null country with
        // a blank city reports only COUNTRY_IS_INCORRECT.
        if (address.country?.country.isNullOrEmpty()) {
            return KycBaseResult(arrayListOf(KycSaveAddressResult.COUNTRY_IS_INCORRECT))
        }

        if (address.addressFirst.isBlank()) {
            return KycBaseResult(arrayListOf(KycSaveAddressResult.ADDRESS_1_IS_INCORRECT))
        }

        if (address.city.isBlank()) {
            return KycBaseResult(arrayListOf(KycSaveAddressResult.CITY_IS_INCORRECT))
        }

        // Runs after validation, so invalid input never reaches the rejection reset; a non-null
        // throwable from it aborts the save.
        resetRejectionStatus()?.let { return KycBaseResult(error = it) }

        // Submitting needs the cached person; without one the call fails before reaching the
        // address repository.
        val currentPerson = kycRepository.getPersonState()
            ?: return KycBaseResult(Throwable("KycPerson is null"))

        val newAddress = addressRepository.setAddress(address, currentPerson)

        // Only the first entry is checked, and the repository result is returned unchanged whether
        // or not the cache was updated.
        if (newAddress.value?.firstOrNull() == KycSaveAddressResult.OK) kycRepository.setAddress(address)

        return newAddress
    }
}
