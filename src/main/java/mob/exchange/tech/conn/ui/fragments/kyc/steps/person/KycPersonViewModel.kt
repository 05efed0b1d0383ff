/*
 * Holds the person step of KYC as one LiveData of KycUiState wrapping a KycPerson, seeded from the
 * interactor's stored person. The screen feeds edits through updateState and setIsoCountry. Each
 * rebuilds the person from the current value so the other fields survive. save sends that person
 * through the interactor in viewModelScope and publishes progress, success and error flags.
 * cancelSaving and repeatRequest stop or rerun that request.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.person

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.person.IKycPersonInteractor
import mob.exchange.tech.conn.domain.models.kyc.IsoCountry
import mob.exchange.tech.conn.domain.models.kyc.KycPerson
import mob.exchange.tech.conn.domain.models.kyc.KycSavePersonResult
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.KycUiState

class KycPersonViewModel(
    private val interactor: IKycPersonInteractor,
    sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {

    private val person = MutableLiveData(KycUiState(interactor.getPerson()))
    /**
     * Only one save runs at a time: save and cancelSaving cancel this job before starting a new
     * one or resetting the state.
     */
    private var currentJob: Job? = null

    val state: LiveData<KycUiState<KycPerson>>
        get() = person

    /**
     * False when there is no state. True only when first name, last name and birthday are
     * non-blank and the nationality has a non-blank country; a person whose nationality is null
     * gives false.
     */
    fun dataIsFilled(): Boolean = person.value?.state?.let { person ->
        person.lastName.isNotBlank()
                && person.firstName.isNotBlank()
                && person.birthDay.isNotBlank()
                && person.nationality != null && person.nationality?.country?.isNotBlank() == true
    } ?: false

    fun updateState(firstName: String, lastName: String, birthDay: String) {
        // Nationality is kept from the current value. No saveResult is passed on, and the flags
        // take KycUiState's defaults.
        person.value = KycUiState(getPerson(firstName, lastName, birthDay))
    }

    fun setIsoCountry(isoCountry: IsoCountry) {
        person.value = KycUiState(getPerson(isoCountry))
    }

    fun save() {
        // Cancelling first keeps an earlier save from writing its result over this one.
        currentJob?.cancel()
        val currentPerson = (person.value ?: KycUiState(KycPerson())).state
        // Publishes the snapshot with the in-progress flag set before the request starts. The
        // coroutine sends this same snapshot, so edits made while saving are not part of the
        // request.
        person.value = KycUiState(currentPerson, true)
        currentJob = viewModelScope.launch {
            val operation = interactor.setPerson(currentPerson)
            // On a cancelled or expired result the coroutine returns without publishing a new
            // state.
            if (resultIsCanceledOrExpired(operation)) return@launch
            // A null value is tolerated; getPerson(saveResult) treats it as "keep the current
            // person".
            val result = operation.value
            // Only the first entry decides success, so an empty or null list gives false even when
            // there is no error.
            val isSuccess = result?.firstOrNull() == KycSavePersonResult.SUCCESS
            val isFailed = operation.error != null
            operation.logIfError()
            // getPerson reads person.value at this point, so edits made during the request are
            // kept and only saveResult is added.
            person.value = KycUiState(
                state = getPerson(result),
                inProgress = false,
                isSuccess = isSuccess,
                isError = isFailed
            )
        }
    }

    fun cancelSaving() {
        // refreshJob comes from KycBaseViewModel. Both jobs are stopped before the progress flag
        // is cleared, so no late result overwrites the reset.
        refreshJob?.cancel()
        currentJob?.cancel()
        val currentPerson = (person.value ?: KycUiState(KycPerson())).state
        person.value = KycUiState(currentPerson, false)
    }

    override fun repeatRequest() {
        // A retry reruns save with whatever person is current at that moment.
        save()
    }

    private fun getPerson(isoCountry: IsoCountry): KycPerson {
        // Falls back to an empty KycPerson when there is no value yet.
        val currentPerson = (person.value ?: KycUiState(KycPerson())).state
        return KycPerson(
            firstName = currentPerson.firstName,
            lastName = currentPerson.lastName,
            birthDay = currentPerson.birthDay,
            nationality = isoCountry
        )
    }

    private fun getPerson(firstName: String, lastName: String, birthDay: String): KycPerson {
        // Null when there is no state or no nationality yet; it is carried over as is.
        val nationality = person.value?.state?.nationality
        return KycPerson(
            firstName = firstName,
            lastName = lastName,
            birthDay = birthDay,
            nationality = nationality
        )
    }

    private fun getPerson(saveResult: ArrayList<KycSavePersonResult>?): KycPerson {
        val currentPerson = (person.value ?: KycUiState(KycPerson())).state
        return if (saveResult == null) {
            currentPerson
        } else {
            // Copies the four current fields and attaches the returned list as saveResult.
            KycPerson(
                firstName = currentPerson.firstName,
                lastName = currentPerson.lastName,
                birthDay = currentPerson.birthDay,
                nationality = currentPerson.nationality,
                saveResult = saveResult
            )
        }
    }
}
