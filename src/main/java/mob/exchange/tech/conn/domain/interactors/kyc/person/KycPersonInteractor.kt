/*
 * Validates and saves the KYC person details. setPerson checks the input in a fixed order and
 * returns the first failure. It then resets the rejection status, requires a cached address, and
 * sends the person together with that address to the person repository. Only when the repository's
 * first outcome is SUCCESS is the person written into the shared KYC repository cache, which
 * getPerson reads, falling back to an empty KycPerson.
 */
package mob.exchange.tech.conn.domain.interactors.kyc.person

import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.person.IKycPersonRepository
import mob.exchange.tech.conn.data.repository.kyc.verification.IKycVerificationRepository
import mob.exchange.tech.conn.domain.interactors.kyc.KycBaseInteractor
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycPerson
import mob.exchange.tech.conn.domain.models.kyc.KycSavePersonResult

class KycPersonInteractor(
    private val personRepository: IKycPersonRepository,
    private val kycRepository: IKycRepository,
    verificationRepository: IKycVerificationRepository
) : KycBaseInteractor(kycRepository, verificationRepository), IKycPersonInteractor {

    override fun getPerson(): KycPerson =
        kycRepository.getPersonState() ?: KycPerson()

    override suspend fun setPerson(person: KycPerson): KycBaseResult<ArrayList<KycSavePersonResult>> {
        if (!person.isFilled()) {
            return KycBaseResult(Throwable("Not all data filled"))
        }
        if (person.firstName.isBlank()) return KycBaseResult(arrayListOf(KycSavePersonResult.FIRST_NAME_IS_INVALID))
        if (person.lastName.isBlank()) return KycBaseResult(arrayListOf(KycSavePersonResult.FIRST_NAME_IS_INVALID))
        if (person.nationality?.country.isNullOrEmpty()) return KycBaseResult(arrayListOf(KycSavePersonResult.NATIONALITY_IS_INVALID))
        if (KycPerson.formatFromUi(person.birthDay).isEmpty()) return KycBaseResult(arrayListOf(KycSavePersonResult.BIRTHDAY_IS_INVALID))
        // A non-null error from resetRejectionStatus stops the save before anything is sent, and
        // that error is returned.
        resetRejectionStatus()?.let { return KycBaseResult(error = it) }
        val address = kycRepository.getAddressState() ?: return KycBaseResult(Throwable("KycAddress is null"))
        val result = personRepository.setPerson(person, address)
        // firstOrNull keeps an empty or null list from throwing; such a result is returned without
        // caching the person.
        if (result.value?.firstOrNull() == KycSavePersonResult.SUCCESS) {
            kycRepository.setPerson(person)
        }
        return result
    }

}
