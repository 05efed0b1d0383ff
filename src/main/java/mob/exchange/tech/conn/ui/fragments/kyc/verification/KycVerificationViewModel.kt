/*
 * Drives the KYC verification summary screen by merging the saved mobile, person, address,
 * identity and verification data from the interactor into one KycUiState, and by fetching the
 * document photos when they are not yet available. Each interactor update, screen resume and retry
 * goes through updateState. Photo downloads run as separate coroutines and report each finished
 * photo through updatedPhotoState, not through the whole state. Every launched job is stored in
 * jobMap so that cancelSaving and repeatRequest can cancel them together. Expired-token results
 * put the view model into a refresh state that repeatRequest later resumes.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.verification

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.verification.IKycVerificationInteractor
import mob.exchange.tech.conn.domain.models.common.single_event.OneTimeData
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType
import mob.exchange.tech.conn.domain.models.kyc.KycStatus
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.KycUiState

class KycVerificationViewModel(
    private val interactor: IKycVerificationInteractor,
    sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {

    /**
     * Holds the whole screen state and also forwards interactor updates added as a source in init.
     */
    private val mediatorState = MediatorLiveData<KycUiState<KycUiVerification>>()
    val state: LiveData<KycUiState<KycUiVerification>>
        get() = mediatorState

    // Updating one photo
    private val updatedPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    /**
     * Emits one photo at a time, so a finished or retried download can refresh a single item
     * without rebuilding the screen state.
     */
    val updatedPhotoState: LiveData<OneTimeData<KycPhoto>>
        get() = updatedPhoto

    // True while document photos are missing, failed or still loading
    private var photosIsNotLoaded = false

    // Job map
    private val jobMap = HashMap<String, Job>()

    // True while the progress state was set by submit
    private var submitInProgress = false

    init {
        mediatorState.addSource(interactor.getUpdateListener()) {
            // Interactor updates rebuild the screen only while photos count as loaded; otherwise
            // rebuilding is left to screenIsActive.
            if (!photosIsNotLoaded) updateState()
        }
    }

    fun screenIsActive() {

        // if the photos are not loaded,
        // then we return the state to the photo loading process
        if (photosIsNotLoaded) updateState()
    }

    fun submit() {
        // Submitting needs a state that is already shown; before the first state exists the call
        // does nothing.
        val prevState = mediatorState.value?.state ?: return
        // Keeps the current data visible and only adds the progress flag, so repeatRequest can
        // detect an unfinished submit.
        mediatorState.value = KycUiState(prevState, inProgress = true)
        submitInProgress = true

        val newJob = viewModelScope.launch {

            val submitResult = interactor.submit()
            if (resultIsCanceledOrExpired(submitResult)) return@launch

            if (submitResult.error != null) {
                mediatorState.value = KycUiState(prevState, isError = true)
                return@launch
            }
            submitResult.logIfError()

            val statusResult = interactor.getStatus()
            if (resultIsCanceledOrExpired(statusResult)) return@launch

            if (statusResult.error != null) {
                mediatorState.value = KycUiState(prevState, isError = true)
                return@launch
            }
            statusResult.logIfError()

            // A successful submit and status fetch end in a full rebuild, which also clears
            // submitInProgress.
            updateState()
        }

        // Keyed by the job's hash code, so repeated submits get separate entries and all of them
        // can be cancelled.
        jobMap[newJob.hashCode().toString()] = newJob
    }

    fun reloadPhoto(photo: KycPhoto) {

        photo.error = false
        photo.progress = true
        // Publishes the cleared error and the progress flag before the download starts, so the
        // item shows loading right away.
        updatedPhoto.value = OneTimeData(photo)

        downloadPhoto(photo)
    }

    fun cancelSaving() {
        // Recomputes the flag before cancelling, so a later screenIsActive starts loading again if
        // photos were left incomplete.
        checkPhotoLoading()

        refreshJob?.cancel()
        jobMap.values.forEach { it.cancel() }
        jobMap.clear()
    }

    override fun <T> resultIsCanceledOrExpired(result: KycBaseResult<T>): Boolean {
        if (result.isCancel) return true

        if (result.tokenIsExpired) {
            // While a refresh is already pending, later expired results are dropped without
            // posting the refresh state again.
            if (isRefreshState) return true

            // If it is not a refresh state, then we refresh it
            isRefreshState = true
            // postValue is used because this is called from coroutines launched in viewModelScope.
            refreshState.postValue(KycUiState(true))
            return true
        }
        return false
    }

    override fun repeatRequest() {
        jobMap.values.forEach { it.cancel() }
        jobMap.clear()

        // A submit that was in progress is repeated, otherwise the state is rebuilt
        if (submitInProgress && mediatorState.value?.inProgress == true) {
            submit()
        } else {
            updateState()
        }
    }

    // ===============================================================================================
    // Private methods ===============================================================================

    private fun updateState() {
        submitInProgress = false
        mediatorState.value = KycUiState(KycUiVerification(), inProgress = true)

        val mobileState = interactor.getMobileState()
        val personState = interactor.getPersonState()
        val addressState = interactor.getAddressState()
        val identityState = interactor.getIdentityState()

        // Identity and selfie photos are merged into one new list that becomes the documents shown
        // on screen.
        val selfieIdentitySize = ArrayList(identityState.identity)
        selfieIdentitySize.addAll(identityState.selfie)
        val addressSize = interactor.addressPhotoIsAvailable()
        val addressPhotos = interactor.getAddressPhotos()

        val verificationState = interactor.getVerificationState()
        // An INIT status with a non-empty comment is shown as INFORMATION_REQUEST; for example,
        // INIT with the comment "blurry photo" appears as an information request, and INIT with ""
        // stays INIT.
        val status =
            if (verificationState.status == KycStatus.INIT
                && verificationState.comment.isNotEmpty()) KycStatus.INFORMATION_REQUEST
            else verificationState.status

        val state = KycUiVerification(
            status = status,
            phone = mobileState.countryCode + mobileState.phoneNumber,
            fullName = personState.firstName + " " + personState.lastName,
            date = personState.birthDay,
            citizenship = personState.nationality?.country ?: "",
            address_1 = addressState.addressFirst,
            address_2 = addressState.addressSecond,
            city = addressState.city,
            postcode = addressState.postcode,
            county = addressState.country?.country ?: "",
            documents = selfieIdentitySize,
            addressIsAvailable = addressSize,
            addressPhotos = addressPhotos,
            comment = verificationState.comment
        )

        // The state is shown at once only when both document and address photos exist; otherwise
        // the progress state from above stays until loadPhotos finishes.
        if (selfieIdentitySize.isNotEmpty() && addressPhotos.isNotEmpty()) {
            mediatorState.value = KycUiState(state)
        } else {

            val newJob = viewModelScope.launch {
                loadPhotos(state)
            }
            jobMap[newJob.hashCode().toString()] = newJob
        }
    }

    private suspend fun loadPhotos(prevState: KycUiVerification) {

        val infosResult = interactor.getPhotoInfoListPhotos()
        // On cancel or token expiry the progress state stays, and repeatRequest later rebuilds or
        // resubmits.
        if (resultIsCanceledOrExpired(infosResult)) return

        infosResult.logIfError()
        if (infosResult.error != null) {
            mediatorState.value = KycUiState(prevState, isError = true)
            return
        }

        // clear already loaded photo
        prevState.documents.clear()

        infosResult.value?.let { value ->
            // download all photos and added to the identity
            value.identity?.forEach { info ->
                val photo = KycPhoto(info.name, info.id, true, KycPhotoType.IDENTITY)
                prevState.documents.add(photo)
                downloadPhoto(photo)
            }
            // download all photos and add to the selfie
            value.selfie?.forEach { info ->
                val photo = KycPhoto(info.name, info.id, true, KycPhotoType.SELFIE)
                prevState.documents.add(photo)
                downloadPhoto(photo)
            }
        }

        // clear already loaded photo
        prevState.addressPhotos.clear()

        // download all photos and add to the addresses
        infosResult.value?.address?.forEach { info ->
            val photo = KycPhoto(info.name, info.id, true, KycPhotoType.ADDRESS)
            prevState.addressPhotos.add(photo)
            downloadPhoto(photo)
        }
        // The state is published while the downloads are still running; each finished photo
        // arrives separately through updatedPhoto.
        mediatorState.value = KycUiState(prevState)
    }

    private fun downloadPhoto(photo: KycPhoto) {
        photo.downloadState = true

        val newJob = viewModelScope.launch {

            // Download the photo
            val downloadResult = interactor.downloadPhoto(photo)
            if (resultIsCanceledOrExpired(downloadResult)) return@launch

            downloadResult.logIfError()
            // downloadState stays true only when the photo ended with its error flag set.
            photo.downloadState = photo.error
            updatedPhoto.value = OneTimeData(photo)

            checkPhotoLoading()
        }
        // Keyed by photo name, so a reload of the same photo overwrites the entry for that name.
        jobMap[photo.name] = newJob
    }

    private fun checkPhotoLoading() {
        // check the availability of loaded photos
        photosIsNotLoaded =
            mediatorState.value?.state?.documents.let {
                // Only the documents list is checked. For example, three documents with one in
                // error give true, and a null or empty list also gives true.
                it.isNullOrEmpty() || it.filter { documentPhoto ->
                    documentPhoto.error || documentPhoto.progress
                }.any()
            }
    }
}
