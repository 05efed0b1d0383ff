/*
 * Builds the KYC progress state that the start screen observes. refresh clears the shared KYC
 * repository and fetches the verification status, creating the KYC record first if the server
 * answers 404. It then fetches the profile fields, maps them into mobile, person and address
 * models and stores them in the repository. After that it subscribes to the repository's update
 * listener, which rebuilds a KycProgressInfo into progressInfo on each emission. A failed status
 * load publishes its error and stops the sequence; writes go through LiveData setValue, so they
 * must run on the main thread.
 */
package mob.exchange.tech.conn.domain.interactors.kyc.start

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycFieldsResponse
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycStatusResponse
import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.iso_country.IKycIsoCountryRepository
import mob.exchange.tech.conn.data.repository.kyc.start.IKycStartRepository
import mob.exchange.tech.conn.domain.models.kyc.IsoCountry
import mob.exchange.tech.conn.domain.models.kyc.KycAddress
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycMobile
import mob.exchange.tech.conn.domain.models.kyc.KycPerson
import mob.exchange.tech.conn.domain.models.kyc.KycProgressInfo
import mob.exchange.tech.conn.domain.models.kyc.KycStatus
import mob.exchange.tech.conn.domain.models.kyc.KycVerification
import retrofit2.HttpException

class KycStartInteractor(
    private val kycRepository: IKycRepository,
    private val kycStartRepository: IKycStartRepository,
    private val isoCountryRepository: IKycIsoCountryRepository
) : IKycStartInteractor {
    /**
     * MediatorLiveData lets the repository's update listener be attached as a source and detached
     * again on the next refresh.
     */
    private val progressInfo = MediatorLiveData<KycBaseResult<KycProgressInfo>>()
    override fun getProgressInfo(): LiveData<KycBaseResult<KycProgressInfo>> = progressInfo

    override suspend fun refresh() {
        // Detached before the reset so progress is not rebuilt from repository data while it is
        // being cleared and reloaded.
        unsubscribeFromKycChanges()
        // An empty result is published first and stays until an error or the first listener
        // emission replaces it.
        progressInfo.value = KycBaseResult()
        kycRepository.reset()

        // On a failed status load, fields are not fetched and no subscription is made.
        if (!loadKycStatus()) {
            return
        }

        loadKycFields()
        subscribeToKycChanges()
    }

    private fun subscribeToKycChanges() {
        // Removing first keeps one registration, since addSource throws IllegalArgumentException
        // when the same source is added with a different observer.
        unsubscribeFromKycChanges()
        progressInfo.addSource(kycRepository.updateListener) {
            // A null count is treated the same as zero files.
            val identityFilesExisted = kycRepository.getIdentityFilesCount()?.let { it > 0 } ?: false
            val selfieFilesExisted = kycRepository.getSelfieFilesCount()?.let { it > 0 } ?: false

            val verification = kycRepository.getVerification()
            var status = verification?.status
            if (status == KycStatus.INIT) {
                // An initial verification carrying a comment means extra information was requested
                if (kycRepository.getVerification()?.comment.isNullOrEmpty().not()) {
                    status = KycStatus.INFORMATION_REQUEST
                }
            }

            // Identity counts as done only when both file kinds exist; for example, identity count
            // 2 with selfie count 0 gives identity = false. A null section state counts as
            // unfilled.
            progressInfo.value = KycBaseResult(
                KycProgressInfo(
                    mobile = kycRepository.getMobileState()?.isFilled() ?: false,
                    person = kycRepository.getPersonState()?.isFilled() ?: false,
                    address = kycRepository.getAddressState()?.isFilled() ?: false,
                    identity = identityFilesExisted && selfieFilesExisted,
                    verificationStatus = status
                )
            )
        }
    }

    private fun unsubscribeFromKycChanges() {
        progressInfo.removeSource(kycRepository.updateListener)
    }

    /**
     * Returns true only after a status response has been mapped and stored as the repository's
     * verification.
     */
    private suspend fun loadKycStatus(): Boolean {
        val kycStatusResult = getKycStatus()
        val error = kycStatusResult.error
        if (error != null) {
            progressInfo.value = KycBaseResult(error = error)
            return false
        }
        val statusResponse = kycStatusResult.value
        if (statusResponse != null) {
            val status = KycStatus.mapKycStatus(statusResponse.status)
            // The comment prefers requestReason, then message, then an empty string; a null
            // requestReason with message "pending" yields "pending".
            val comment = statusResponse.requestReason ?: statusResponse.message ?: ""

            val verification =
                KycVerification(
                    status,
                    comment
                )

            kycRepository.setVerification(verification)
        } else {
            return false
        }
        return true
    }

    /**
     * Stores each mapped section and the file counts; null counts become 0 and a null poaVisible
     * turns address photos off.
     */
    private suspend fun loadKycFields() {
        val result = kycStartRepository.getKycFields()
        val error = result.error
        if (error != null) {
            progressInfo.value = KycBaseResult(error = error)
            return
        }
        val fields = result.value
        if (fields == null) {
            progressInfo.value = KycBaseResult(Throwable("Error while getting kyc fields"))
            return
        }

        kycRepository.setMobile(getKycMobile(fields))
        kycRepository.setPerson(getKycPerson(fields))
        kycRepository.setAddress(getKycAddress(fields))
        kycRepository.setIdentityFilesCount(fields.identityCount ?: 0)
        kycRepository.setSelfieFilesCount(fields.selfieCount ?: 0)
        kycRepository.addressPhotoAvailability = fields.poaVisible ?: false
    }

    /**
     * A 404 from the status call means no KYC record exists yet, so one is created and the status
     * is fetched once more. Any other error, or an error from creation or the retry, is returned
     * unchanged.
     */
    private suspend fun getKycStatus(): KycBaseResult<KycStatusResponse> {
        var kycStatus = kycStartRepository.getKycStatus()
        kycStatus.error?.let { error ->
            val throwable = error.throwable
            if (throwable != null) {
                val kycNotFound = kycIsNotCreated(throwable)
                if (kycNotFound) {
                    val creationResult = createKyc()
                    creationResult?.error?.let { error ->
                        return KycBaseResult(error = error)
                    }

                    kycStatus = kycStartRepository.getKycStatus()

                    kycStatus.error?.let { error ->
                        return KycBaseResult(error = error)
                    }
                } else {
                    return KycBaseResult(error = error)
                }
            }
        }

        // With no error and no value, a generic error result is returned instead.
        return kycStatus.value?.let {
            KycBaseResult(it)
        } ?: KycBaseResult(Throwable("Error while getting kyc status"))
    }

    /**
     * Success needs a value of exactly true; a false or missing value returns the repository's
     * error if one is set, otherwise a generic error.
     */
    private suspend fun createKyc(): KycBaseResult<Boolean> {
        val creationResult = kycStartRepository.createKyc()
        return if (creationResult.value == true) {
            KycBaseResult(true)
        } else {
            creationResult.error?.let { error ->
                return KycBaseResult(error = error)
            }
            KycBaseResult(Throwable("User isn't created"))
        }
    }

    /**
     * The country name comes from the first ISO country whose phoneNumber equals the phone code; a
     * missing code or no match gives an empty country.
     */
    private suspend fun getKycMobile(fields: KycFieldsResponse): KycMobile {
        val mobileCountryCode = fields.mobilePhoneCountryCode ?: ""
        val isoCountries = isoCountryRepository.getIsoCountries()
        val mobileCountry =
            isoCountries.firstOrNull { it.phoneNumber == mobileCountryCode }?.country
        return KycMobile(
            country = mobileCountry ?: "",
            countryCode = fields.mobilePhoneCountryCode ?: "",
            phoneNumber = fields.mobilePhone ?: "",
            verified = fields.mobileConfirmed ?: false
        )
    }

    /**
     * Nationality is the first ISO country whose codeV2 matches; with no match, an IsoCountry of
     * four empty strings is used.
     */
    private suspend fun getKycPerson(fields: KycFieldsResponse): KycPerson {
        val isoCountries = isoCountryRepository.getIsoCountries()
        val citizenshipCountry =
            isoCountries.firstOrNull { it.codeV2 == fields.nationality } ?: IsoCountry("", "", "", "")
        return KycPerson(
            firstName = fields.firstName ?: "",
            lastName = fields.lastName ?: "",
            birthDay = KycPerson.formatForUi(fields.birthday ?: ""),
            nationality = citizenshipCountry
        )
    }

    /**
     * The residence country is matched by codeV2 the same way, falling back to a default
     * IsoCountry().
     */
    private suspend fun getKycAddress(fields: KycFieldsResponse): KycAddress {
        val isoCountries = isoCountryRepository.getIsoCountries()
        val residenceCountry =
            isoCountries.firstOrNull { it.codeV2 == fields.country } ?: IsoCountry()

        return KycAddress(
            addressFirst = fields.address1 ?: "",
            addressSecond = fields.address2 ?: "",
            city = fields.city ?: "",
            postcode = fields.zip ?: "",
            country = residenceCountry
        )
    }

    /**
     * Only HTTP 404 counts as a missing KYC record; other HTTP codes and non-HTTP failures are
     * treated as errors.
     */
    private fun kycIsNotCreated(throwable: Throwable): Boolean {
        return throwable is HttpException && throwable.code() == 404
    }
}
