/*
 * Holds the phone code, number and country for the KYC mobile step and saves them. On creation it
 * loads the countries and the stored mobile, then publishes them through saveState and
 * countryState. The screen pushes edits through updatePhoneState, setIsoCountry and
 * changeMobileCode. save sends the current values through the interactor and republishes the state
 * with in-progress, error, invalid-number and success flags.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.input

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycSaveMobileResult
import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.mobile.IKycMobileInteractor
import mob.exchange.tech.conn.domain.models.kyc.IsoCountry
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseViewModel

class KycInputMobileViewModel(
    private val interactor: IKycMobileInteractor,
    sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {

    private val mutableSaveState = MutableLiveData<SaveMobileState>()
    val saveState: LiveData<SaveMobileState>
        get() = mutableSaveState

    private val mutableCountryState = MutableLiveData<String>()
    val countryState: LiveData<String>
        get() = mutableCountryState

    /**
     * This is the one coroutine the view model tracks. save replaces it and cancelSaving cancels
     * it, so an earlier load or save is cancelled before a newer one starts.
     */
    private var currentJob: Job? = null


    init {
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            interactor.loadCountries()
            val mobile = interactor.getKycMobile()
            mutableSaveState.value = SaveMobileState(mobile.countryCode, mobile.phoneNumber, false)
            mutableCountryState.value = mobile.country
        }
    }

    fun setIsoCountry(isoCountry: IsoCountry) {
        // The dialling code comes from the chosen country and the typed number is kept. The flag
        // arguments fall back to their defaults, so any in-progress or error flag is cleared.
        mutableSaveState.value = SaveMobileState(isoCountry.phoneNumber, mutableSaveState.value?.phoneNumber ?: "")
        mutableCountryState.value = isoCountry.country
    }

    fun changeMobileCode(code: String) {
        val saveState = mutableSaveState.value
        // Both codes are compared after the interactor formats them. An edit that formats to the
        // same code as the stored one leaves the country untouched.
        if (saveState != null && interactor.getFormattedMobileCode(code) == interactor.getFormattedMobileCode(saveState.phoneCode)) {
            return
        }
        // When the interactor finds no country for the code, the elvis return keeps the previous
        // country.
        mutableCountryState.value = interactor.getCountry(code) ?: return
    }

    fun updatePhoneState(phoneCode: String, phoneNumber: String) {
        // Rebuilding from the raw text resets all flags to false.
        mutableSaveState.value = SaveMobileState(phoneCode, phoneNumber)
    }

    fun save() {
        currentJob?.cancel()
        // With no state yet, empty code and number are sent.
        val saveState = mutableSaveState.value ?: SaveMobileState()
        val phoneCode = saveState.phoneCode
        val phoneNumber = saveState.phoneNumber
        val country = mutableCountryState.value ?: ""
        // inProgress is published before the request starts.
        mutableSaveState.value = SaveMobileState(phoneCode, phoneNumber, inProgress = true)
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            val result = interactor.saveMobile(phoneCode, phoneNumber, country)
            // A cancelled or expired result returns here and publishes nothing further.
            if (resultIsCanceledOrExpired(result)) return@launch
            val success = result.value == KycSaveMobileResult.OK
            val phoneIsInvalid = result.value == KycSaveMobileResult.INCORRECT_NUMBER
            // isError covers every result other than OK and INCORRECT_NUMBER, so an invalid number
            // is reported through phoneIsInvalid alone.
            val isError = success.not() && phoneIsInvalid.not()
            result.logIfError()
            // For INCORRECT_NUMBER this gives isError false, phoneIsInvalid true and success
            // false.
            mutableSaveState.value = SaveMobileState(phoneCode, phoneNumber, false, isError, phoneIsInvalid, success)
        }
    }

    fun cancelSaving() {
        refreshJob?.cancel()
        currentJob?.cancel()
        val saveState = mutableSaveState.value ?: SaveMobileState()
        // Keeps the code and number but drops inProgress and every flag.
        mutableSaveState.value = SaveMobileState(saveState.phoneCode, saveState.phoneNumber)
    }

    /**
     * A retry reruns save with whatever state is current.
     */
    override fun repeatRequest() = save()
}
