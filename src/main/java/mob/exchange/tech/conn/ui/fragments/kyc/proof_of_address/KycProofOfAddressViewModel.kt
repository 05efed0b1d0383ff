/*
 * Runs the proof-of-address step of KYC: it loads the stored address photo list, downloads each
 * photo, and lets the user upload, delete or retry photos. One LiveData holds a mutable ArrayList
 * of KycPhoto. Photos are changed in place and then re-sent through one-shot events for created,
 * updated, removed and duplicate photos. Each network call runs in viewModelScope, and its Job is
 * kept in jobMap so that onClose and repeatRequest can cancel all of them. A result that is
 * cancelled or has an expired token stops its coroutine, and the first expiry switches the screen
 * into refresh state.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.proof_of_address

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
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.KycUiState

class KycProofOfAddressViewModel(
    private val interactor: IKycPhotoInteractor,
    sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {

    private val mutableState = MutableLiveData<KycUiState<java.util.ArrayList<KycPhoto>>>()

    private val createdPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    private val updatedPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    private val removedPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    private val photoIsAlreadyExist = MutableLiveData<OneTimeData<Boolean>>()

    /**
     * Per-photo jobs are keyed by photo name, and setup jobs by the job's hashCode string. A new
     * upload or download for the same name replaces the map entry without cancelling the older
     * job, and only removePhoto cancels first.
     */
    private val jobMap = ConcurrentHashMap<String, Job>()

    init {
        viewModelScope.launch (Dispatchers.Main) {
            setup()
        }.also { jobMap[it.hashCode().toString()] = it }
    }

    val photoIsLoaded: Boolean get() {
        // Returns true when there is no state yet, when the list is empty, or when no photo has
        // progress set. For example, with two photos where one still has progress true, all()
        // gives false and the comparison gives false.
        return mutableState.value?.state?.all { !it.progress } != false
    }

    /**
     * Returns the same list object held in the current state, so adding or removing through it
     * changes the state without notifying observers.
     */
    private val addressList: ArrayList<KycPhoto>?
        get() = mutableState.value?.state

    val state: LiveData<KycUiState<ArrayList<KycPhoto>>> get() = mutableState

    val createdPhotoState: LiveData<OneTimeData<KycPhoto>> get() = createdPhoto

    val updatedPhotoState: LiveData<OneTimeData<KycPhoto>> get() = updatedPhoto

    val removedPhotoState: LiveData<OneTimeData<KycPhoto>> get() = removedPhoto

    val photoIsAlreadyExistState: LiveData<OneTimeData<Boolean>> get() = photoIsAlreadyExist

    fun uploadAddressPhoto(file: File) {
        if (fileIsAlreadyExisted(file)) {
            photoIsAlreadyExist.value = OneTimeData(true)
            return
        }

        val photo = KycPhoto(file, KycPhotoType.ADDRESS)

        addressList?.let { uploadPhoto(it, photo) }
    }

    fun deleteAddressPhoto(photo: KycPhoto) {
        addressList?.let { removePhoto(it, photo) }
    }

    fun reloadAddressPhoto(photo: KycPhoto) {
        addressList?.let { reloadPhoto(it, photo) }
    }

    fun onClose() {
        refreshJob?.cancel()
        if (jobMap.isNotEmpty()) {
            jobMap.values.forEach { it.cancel() }
            jobMap.clear()
        }
    }

    override fun repeatRequest() {
        jobMap.values.forEach { it.cancel() }
        jobMap.clear()

        // The last photo emitted as updated decides the retry: after an upload every unfinished
        // photo is retried, anything else rebuilds the whole list through setup.
        val lastRequestedFile = updatedPhoto.value?.value
        if (lastRequestedFile?.isUpload == true) {
            // These photos still carry an unfinished delete, upload or download flag, so each one
            // is sent back through the matching operation.
            addressList?.filter { it.isUpload || it.isDownload || it.isDelete }
                ?.forEach { reloadAddressPhoto(it) }
        } else {
            viewModelScope.launch (Dispatchers.Main) {
                setup()
            }.also { jobMap[it.hashCode().toString()] = it }
        }
    }

    /**
     * Cancelled and expired results both return true, so callers stop. Only the first expiry sets
     * isRefreshState and posts a refresh state, and later expiries return true without posting
     * again.
     */
    override fun <T> resultIsCanceledOrExpired(result: KycBaseResult<T>): Boolean {
        return if (result.isCancel) {
            true
        } else if (result.tokenIsExpired) {
            if (isRefreshState) {
                true
            } else {
                isRefreshState = true
                refreshState.postValue(KycUiState(true))
                true
            }
        } else {
            false
        }
    }

    private suspend fun setup() {
        // Observers first get an empty list marked in progress, then either an error state or a
        // new empty list that is filled in place.
        mutableState.value = KycUiState(arrayListOf(), inProgress = true)

        val photoInfoResult = interactor.getPhotoInfoListPhotos()
        if (resultIsCanceledOrExpired(photoInfoResult)) {
            return
        }

        if (photoInfoResult.error != null) {
            mutableState.value = KycUiState(
                arrayListOf(),
                isError = true,
            )
            return
        }

        photoInfoResult.logIfError()

        mutableState.value = KycUiState(arrayListOf())

        val photoInfoList = photoInfoResult.value

        // A null address list adds nothing, which leaves the screen empty but not in error.
        addressList?.addAll(toKycPhotoList(photoInfoList?.address))

        addressList?.let { list ->
            for (photo in list) {
                downloadPhoto(photo)
            }
        }

        // Setting the same value again makes observers see the photos that were added in place
        // above.
        mutableState.value = mutableState.value
    }

    /**
     * Photos that are no longer in the list are ignored. The flags are checked in the order
     * delete, upload, download, so a photo with more than one flag set takes the first matching
     * branch.
     */
    private fun reloadPhoto(list: ArrayList<KycPhoto>, photo: KycPhoto) {
        if (!list.contains(photo)) {
            return
        }

        photo.error = false
        photo.progress = true

        if (photo.isDelete) {
            removePhoto(list, photo)
        } else if (photo.isUpload) {
            uploadPhoto(list, photo)
        } else if (photo.isDownload) {
            // The download branch sends the update itself, because removePhoto and uploadPhoto
            // already send their own.
            updatedPhoto.value = OneTimeData(photo)
            downloadPhoto(photo)
        }
    }

    private fun removePhoto(list: ArrayList<KycPhoto>, photo: KycPhoto) {
        if (!list.contains(photo)) {
            return
        }

        // Any running job for this photo is cancelled before the delete, so it cannot send an
        // update after the photo is gone.
        jobMap[photo.name]?.cancel()
        jobMap.remove(photo.name)

        photo.progress = true
        photo.error = false
        photo.deleteState = true
        updatedPhoto.value = OneTimeData(photo)

        viewModelScope.launch {
            val result = interactor.deletePhoto(photo)

            // A cancelled delete sends the photo once more and skips logging and the expiry check.
            if (result.isCancel) {
                updatedPhoto.value = OneTimeData(photo)
                return@launch
            }

            result.logIfError()

            if (resultIsCanceledOrExpired(result)) {
                return@launch
            } else {
                updatedPhoto.value = OneTimeData(photo)
            }

            // photo.error is read after the call. The photo leaves the list and a removed event is
            // sent only when error is false.
            if (!photo.error) {
                list.remove(photo)
                removedPhoto.value = OneTimeData(photo)
            } else {
                updatedPhoto.value = OneTimeData(photo)
            }

            // The cache is saved only when the call returned no error.
            if (result.error == null) {
                addressList?.let { interactor.saveKycAddressPhotoToCache(it) }
            }
        }.also { jobMap[photo.name] = it }
    }

    private fun uploadPhoto(list: ArrayList<KycPhoto>, photo: KycPhoto) {
        // A photo already in the list is a retry and sends an update, while a new photo is
        // appended and sends a created event.
        photo.uploadState = true

        if (list.contains(photo)) {
            updatedPhoto.value = OneTimeData(photo)
        } else {
            list.add(photo)
            createdPhoto.value = OneTimeData(photo)
        }

        viewModelScope.launch {
            val result = interactor.setPhoto(photo)

            if (resultIsCanceledOrExpired(result)) {
                // An expired token re-sends the photo, but a plain cancel sends nothing.
                if (result.tokenIsExpired) {
                    updatedPhoto.value = OneTimeData(photo)
                }
                return@launch
            }

            result.logIfError()

            // uploadState stays true only when the photo has error set, which keeps failed uploads
            // in the retry filter of repeatRequest.
            photo.uploadState = photo.error
            updatedPhoto.value = OneTimeData(photo)

            if (result.error == null) {
                addressList?.let { interactor.saveKycAddressPhotoToCache(it) }
            }
        }.also { jobMap[photo.name] = it }
    }

    private fun downloadPhoto(photo: KycPhoto) {
        photo.downloadState = true

        viewModelScope.launch {
            val result = interactor.getPhoto(photo)

            if (resultIsCanceledOrExpired(result)) {
                return@launch
            }

            result.logIfError()

            // In the same way, downloadState stays set only after a failed download, so the photo
            // can be retried.
            photo.downloadState = photo.error
            updatedPhoto.value = OneTimeData(photo)

            if (result.error == null) {
                addressList?.let { interactor.saveKycAddressPhotoToCache(it) }
            }
        }.also { jobMap[photo.name] = it }
    }

    private fun fileIsAlreadyExisted(file: File): Boolean {
        // A file counts as a duplicate when its name equals the uploadedName of any photo, or when
        // an equal File is already in the list. With no state loaded, both checks give false.
        return addressList?.map { it.uploadedName }?.contains(file.name) == true ||
                addressList?.any { it.file == file } == true
    }

    /**
     * A null list gives an empty list. Each info becomes an ADDRESS photo built from its name and
     * id, with true passed as the third argument.
     */
    private fun toKycPhotoList(infoList: ArrayList<KycPhotoInfo>?): ArrayList<KycPhoto> {
        if (infoList == null) {
            return arrayListOf()
        }

        return ArrayList(infoList.map {
            KycPhoto(
                it.name,
                it.id,
                true,
                KycPhotoType.ADDRESS
            )
        })
    }
}
