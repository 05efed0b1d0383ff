/*
 * Drives the identity and selfie photo step of KYC: it loads the photo info list, downloads each
 * photo, and uploads, deletes or retries photos on request, publishing screen state plus one-shot
 * photo events through LiveData. The photo lists are not stored separately but read from the
 * KycIdentity inside stateData, so every public photo operation returns without action until
 * setupScreen has given stateData a value. Each coroutine is kept in jobMap so onClose and
 * repeatRequest can cancel them. Results with an expired token switch the base class into refresh
 * state instead of updating photos.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.identity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfo
import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.identity.IKycPhotoInteractor
import mob.exchange.tech.conn.domain.models.common.single_event.OneTimeData
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.domain.models.kyc.KycIdentity
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.KycUiState

class KycIdentityViewModel(
    private val interactor: IKycPhotoInteractor,
    sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {

    /**
     * Holds the single KycIdentity whose identity and selfie lists are changed in place by the
     * photo methods; in-place changes do not notify observers by themselves.
     */
    private val stateData = MutableLiveData<KycUiState<KycIdentity>>()
    /**
     * Fired when a photo is added to a list by uploadPhoto, as opposed to a retried one, which
     * goes through updatedPhoto.
     */
    private val createdPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    private val updatedPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    private val removedPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    /**
     * Fired instead of uploading when the chosen file matches a photo already in either list.
     */
    private val photoIsAlreadyExist = MutableLiveData<OneTimeData<Boolean>>()

    // Photo jobs are keyed by photo name, setup jobs by their hash code
    private val jobMap = ConcurrentHashMap<String, Job>()

    /**
     * Runs setup only while stateData is empty, so calling this again later, for example after the
     * view is recreated, keeps the loaded photos rather than fetching them again.
     */
    fun setupScreen() {
        if (stateData.value == null) {
            viewModelScope.launch(Dispatchers.Main) {
                setup()
            }.let { job -> jobMap[job.hashCode().toString()] = job }
        }
    }

    val state: LiveData<KycUiState<KycIdentity>> get() {
        return stateData
    }

    val photoIsAlreadyExistState: LiveData<OneTimeData<Boolean>> get() {
        return photoIsAlreadyExist
    }

    val createdPhotoState: LiveData<OneTimeData<KycPhoto>> get() {
        return createdPhoto
    }

    val updatedPhotoState: LiveData<OneTimeData<KycPhoto>> get() {
        return updatedPhoto
    }

    val removedPhotoState: LiveData<OneTimeData<KycPhoto>> get() {
        return removedPhoto
    }

    /**
     * A duplicate file only raises the duplicate event; with no state yet, the call does nothing.
     */
    fun uploadIdentity(file: File) {
        if (fileIsAlreadyExisted(file)) {
            photoIsAlreadyExist.value = OneTimeData(true)
        } else {
            uploadPhoto(
                identityList ?: return,
                KycPhoto(file, KycPhotoType.IDENTITY)
            )
        }
    }

    fun uploadSelfie(file: File) {
        if (fileIsAlreadyExisted(file)) {
            photoIsAlreadyExist.value = OneTimeData(true)
        } else {
            uploadPhoto(
                selfieList?: return,
                KycPhoto(file, KycPhotoType.SELFIE)
            )
        }
    }

    fun deleteIdentityPhoto(photo: KycPhoto) {
        removePhoto(
            list = identityList ?: return,
            photo = photo
        )
    }

    fun deleteSelfiePhoto(photo: KycPhoto) {
        removePhoto(
            list = selfieList ?: return,
            photo = photo
        )
    }

    fun reloadIdentity(photo: KycPhoto) {
        reloadPhoto(
            list = identityList ?: return,
            photo = photo
        )
    }

    fun reloadSelfie(photo: KycPhoto) {
        reloadPhoto(
            list = selfieList ?: return,
            photo = photo
        )
    }

    /**
     * Cancels the base class refresh job and every tracked photo and setup job.
     */
    fun onClose() {
        refreshJob?.cancel()
        if (jobMap.isNotEmpty()) {
            jobMap.values.forEach {
                it.cancel()
            }
            jobMap.clear()
        }
    }

    override fun repeatRequest() {
        jobMap.values.forEach {
            it.cancel()
        }
        jobMap.clear()
        // When the last photo sent through updatedPhoto is an upload, every unfinished photo is
        // retried; every other case reloads the whole screen.
        val photo = updatedPhoto.value?.value
        if (photo != null && photo.isUpload) {
            identityList?.filter { it.isUpload || it.isDownload || it.isDelete }
                ?.forEach { reloadIdentity(it) }
            selfieList?.filter { it.isUpload || it.isDownload || it.isDelete }
                ?.forEach { reloadSelfie(it) }
        } else {
            viewModelScope.launch(Dispatchers.Main) {
                setup()
            }.let { job -> jobMap[job.hashCode().toString()] = job }
        }
    }

    /**
     * Shows a loading state, fetches the photo info and, on success, swaps in an empty
     * KycIdentity, fills its lists and starts one download per photo. On cancel or token expiry it
     * returns and leaves the loading state in place; on error it publishes the error state flags
     * instead.
     */
    private suspend fun setup() {
        stateData.value = KycUiState(KycIdentity(), true)
        val result = interactor.getPhotoInfoListPhotos()
        if (resultIsCanceledOrExpired(result)) {
            return
        }
        if (result.error != null) {
            stateData.value = KycUiState(KycIdentity(), false, false, true)
            return
        } else {
            result.logIfError()
            stateData.value = KycUiState(KycIdentity())
        }
        val photoInfoList = result.value
        identityList?.addAll(photoInfoList?.identity.toKycPhotoList(KycPhotoType.IDENTITY))
        selfieList?.addAll(photoInfoList?.selfie.toKycPhotoList(KycPhotoType.SELFIE))
        identityList?.forEach { photo ->
            downloadPhoto(photo)
        }
        selfieList?.forEach { photo ->
            downloadPhoto(photo)
        }
        // Reassigning the same object notifies observers of the list additions made in place
        // above.
        stateData.value = stateData.value
    }

    /**
     * Only the first expired token sets isRefreshState and posts the refresh state; further
     * expired results return true silently while that flag stays true, so a burst of parallel
     * failures asks for one refresh.
     */
    override fun <T> resultIsCanceledOrExpired(result: KycBaseResult<T>): Boolean {
        if (result.isCancel) {
            return true
        }
        if (result.tokenIsExpired) {
            if (isRefreshState) {
                return true
            }
            isRefreshState = true
            refreshState.postValue(KycUiState(true))
            return true
        }
        return false
    }

    /**
     * Works only on photos still in the list, and picks the retry by flag in order delete, upload,
     * download, so a photo flagged for both delete and upload is deleted.
     */
    private fun reloadPhoto(list: ArrayList<KycPhoto>, photo: KycPhoto) {
        if (!list.contains(photo)) {
            return
        }
        photo.error = false
        photo.progress = true
        when {
            photo.isDelete -> {
                removePhoto(list, photo)
            }
            photo.isUpload -> {
                uploadPhoto(list, photo)
            }
            photo.isDownload -> {
                updatedPhoto.value = OneTimeData(photo)
                downloadPhoto(photo)
            }
        }
    }

    /**
     * Cancels any running job for the same photo name first, so a pending upload or download
     * cannot finish after the delete starts.
     */
    private fun removePhoto(list: ArrayList<KycPhoto>, photo: KycPhoto) {
        if (!list.contains(photo)) {
            return
        }
        jobMap[photo.name]?.cancel()
        jobMap.remove(photo.name)
        photo.progress = true
        photo.error = false
        photo.deleteState = true
        updatedPhoto.value = OneTimeData(photo)
        // On success the photo leaves the list and removedPhoto fires; the cache is saved only
        // when the result has no error.
        jobMap[photo.name] = viewModelScope.launch {
            val result = interactor.deletePhoto(photo)
            if (result.isCancel) {
                updatedPhoto.value = OneTimeData(photo)
                return@launch
            }
            result.logIfError()
            if (resultIsCanceledOrExpired(result)) {
                return@launch
            }
            updatedPhoto.value = OneTimeData(photo)
            if (!photo.error) {
                list.remove(photo)
                removedPhoto.value = OneTimeData(photo)
            } else {
                updatedPhoto.value = OneTimeData(photo)
            }
            if (result.error == null) {
                interactor.saveKycIdentityToCache(stateData.value?.state as KycIdentity)
            }
        }
    }

    /**
     * A photo not yet in the list is added and announced through createdPhoto; one already present
     * is a retry and is announced through updatedPhoto.
     */
    private fun uploadPhoto(list: ArrayList<KycPhoto>, photo: KycPhoto) {
        photo.uploadState = true
        if (list.contains(photo)) {
            updatedPhoto.value = OneTimeData(photo)
        } else {
            list.add(photo)
            createdPhoto.value = OneTimeData(photo)
        }
        jobMap[photo.name] = viewModelScope.launch {
            val result = interactor.setPhoto(photo)
            if (resultIsCanceledOrExpired(result)) {
                if (result.tokenIsExpired) {
                    updatedPhoto.value = OneTimeData(photo)
                }
                return@launch
            }
            result.logIfError()
            // uploadState stays true only when the interactor flagged an error, which is what lets
            // reloadPhoto and repeatRequest retry it.
            photo.uploadState = photo.error
            updatedPhoto.value = OneTimeData(photo)
            if (result.error == null) {
                interactor.saveKycIdentityToCache(stateData.value?.state as KycIdentity)
            }
        }
    }

    private fun downloadPhoto(photo: KycPhoto) {
        photo.downloadState = true
        jobMap[photo.name] = viewModelScope.launch {
            val result = interactor.getPhoto(photo)
            if (resultIsCanceledOrExpired(result)) {
                return@launch
            }
            result.logIfError()
            // As with uploads, downloadState stays set only on error, marking the photo for a
            // retry download.
            photo.downloadState = photo.error
            updatedPhoto.value = OneTimeData(photo)
            if (result.error == null) {
                interactor.saveKycIdentityToCache(stateData.value?.state as KycIdentity)
            }
        }
    }

    /**
     * Allowed while the list has fewer than three photos, or whenever the interactor is not in its
     * init state; a missing list counts as three, so with no state and init state true this is
     * false. With two photos, 2 < 3 makes it true.
     */
    val identityCreationIsAllowed: Boolean
        get() = (identityList?.size ?: 3) < 3 || !interactor.isInitState()

    val selfieCreationIsAllowed: Boolean
        get() = (selfieList?.size ?: 3) < 3 || !interactor.isInitState()

    /**
     * True when no photo in either list has progress set; missing lists count as loaded.
     */
    val photoIsLoaded: Boolean
        get() = selfieList?.find { it.progress } == null && identityList?.find { it.progress } == null

    val identityIsEmpty: Boolean
        get() = identityList.isNullOrEmpty()

    val selfieIsEmpty: Boolean
        get() = selfieList.isNullOrEmpty()

    /**
     * Matches by the server-side uploadedName against the file name, or by File equality, across
     * both lists.
     */
    private fun fileIsAlreadyExisted(file: File): Boolean {
        val name = file.name
        val isSelfie =
            selfieList?.find { it.uploadedName == name } != null || selfieList?.find { it.file == file } != null
        val isIdentity =
            identityList?.find { it.uploadedName == name } != null || identityList?.find { it.file == file } != null
        return isSelfie || isIdentity
    }

    /**
     * A null info list gives an empty list, so setup can addAll without null checks.
     */
    private fun ArrayList<KycPhotoInfo>?.toKycPhotoList(type: KycPhotoType): ArrayList<KycPhoto> {
        return if (this != null) {
            ArrayList(this.map { photoInfo ->
                KycPhoto(photoInfo.name, photoInfo.id, true, type)
            })
        } else {
            arrayListOf()
        }
    }

    /**
     * Null while stateData has no value, which is what makes the public photo operations return
     * early.
     */
    private val identityList: ArrayList<KycPhoto>?
        get() = stateData.value?.state?.identity

    private val selfieList: ArrayList<KycPhoto>?
        get() = stateData.value?.state?.selfie
}
