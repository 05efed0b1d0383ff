/*
 * Keeps the address being edited on the KYC address step as one LiveData of
 * KycUiState<KycAddress>, seeded once from the interactor when the view model is built. Form edits
 * and country picks each publish a new state object, keeping the fields they do not change. save()
 * first republishes the address with a flag set, then runs a coroutine that calls setAddress and
 * publishes a state rebuilt from the fields as they stand at completion, plus the save result and
 * success and error flags. Only the latest save job is kept; cancelSaving stops it and the base
 * class refreshJob, then republishes the address with no flags.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.address

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.address.IKycAddressInteractor
import mob.exchange.tech.conn.domain.models.kyc.IsoCountry
import mob.exchange.tech.conn.domain.models.kyc.KycAddress
import mob.exchange.tech.conn.domain.models.kyc.KycSaveAddressResult
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.KycUiState
import mob.exchange.tech.conn.ui.fragments.kyc.select_country.IsoCountryProvider

class KycAddressViewModel(private val interactor: IKycAddressInteractor,
                          sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor), IsoCountryProvider {

    /**
     * Retries resend whatever address is in state at the moment of the retry, not the one that was
     * sent in the failed attempt.
     */
    override fun repeatRequest() {
        save()
    }

    /**
     * Read from the interactor only here; later changes come from this class setting the value.
     */
    private val addressState: MutableLiveData<KycUiState<KycAddress>> =
        MutableLiveData(KycUiState(interactor.getAddress()))
    /**
     * Kept so that a new save or cancelSaving can cancel the previous request before it writes to
     * state.
     */
    private var currentJob: Job? = null

    val state: LiveData<KycUiState<KycAddress>>
        get() = addressState

    /**
     * Second address line is optional; first line, city, postcode and the country's name must all
     * be non-blank (a city of "  " gives false), and a null state gives false.
     */
    fun dataIsFilled(): Boolean {
        return addressState.value?.state?.let {
            it.addressFirst.isNotBlank()
                    && it.city.isNotBlank()
                    && it.postcode.isNotBlank()
                    && it.country?.country?.isNotBlank() == true
        } ?: false

    }

    /**
     * A new KycUiState is built from the address alone, so flags held by the previous state object
     * are not carried over.
     */
    override fun provideIsoCountry(isoCountry: IsoCountry) {
        addressState.value = KycUiState(getAddress(isoCountry))
    }

    fun updateState(addressFirst: String, addressSecond: String, city: String, postcode: String) {
        // The form does not edit the country, so it is copied from the current state.
        val country = addressState.value?.state?.country
        addressState.value = KycUiState(KycAddress(addressFirst, addressSecond, city, postcode, country))
    }

    fun save() {
        val address = addressState.value?.state ?: KycAddress()
        // The address is unchanged; only the second constructor flag is set before the request
        // starts.
        addressState.value = KycUiState(address, true)
        // Cancelling first keeps two saves from racing to write the state.
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            val saveAddress = interactor.setAddress(address)
            if (resultIsCanceledOrExpired(saveAddress))
                return@launch

            val error = saveAddress.error != null
            // Only the first element is checked: [OK, other] counts as success, while a null or
            // empty list does not.
            val allSuccess = saveAddress.value?.firstOrNull() == KycSaveAddressResult.OK
            saveAddress.logIfError()
            // getAddress reads addressState now, so field edits made while the request ran are
            // kept in the published state.
            addressState.value = KycUiState(getAddress(saveAddress.value), isSuccess = allSuccess, isError = error)
        }
    }

    fun cancelSaving() {
        refreshJob?.cancel()
        currentJob?.cancel()
        val currentAddress = addressState.value ?: KycUiState(KycAddress())
        addressState.value = KycUiState(currentAddress.state)
    }

    /**
     * Missing fields become empty strings, so a null state still yields an address carrying the
     * chosen country.
     */
    private fun getAddress(isoCountry: IsoCountry): KycAddress {
        val currentAddress = addressState.value ?: KycUiState(KycAddress())
        return KycAddress(
            currentAddress.state?.addressFirst ?: "",
            currentAddress.state?.addressSecond ?: "",
            currentAddress.state?.city ?: "",
            currentAddress.state?.postcode ?: "",
            isoCountry
        )
    }

    /**
     * A non-null result is attached to a copy of the current fields; a null result returns the
     * current address unchanged.
     */
    private fun getAddress(saveResult: ArrayList<KycSaveAddressResult>?): KycAddress {
        val currentAddress = addressState.value ?: KycUiState(KycAddress())
        return saveResult
            ?.let {
                KycAddress(
                    currentAddress.state?.addressFirst ?: "",
                    currentAddress.state?.addressSecond ?: "",
                    currentAddress.state?.city ?: "",
                    currentAddress.state?.postcode ?: "",
                    currentAddress.state?.country,
                    saveResult
                )
            }
            ?: currentAddress.state
    }
}
