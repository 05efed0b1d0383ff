/*
 * Loads the country list from the repository inside viewModelScope and publishes it through the
 * read-only isoList. Each loadCountries call cancels any load still running, so only the latest
 * request posts a result. Assigning value inside launch works because viewModelScope runs on the
 * main dispatcher.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.select_country

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import mob.exchange.tech.conn.data.repository.kyc.iso_country.IKycIsoCountryRepository
import mob.exchange.tech.conn.domain.models.kyc.IsoCountry

class SelectCountryKycViewModel(
    private val isoCountryRepository: IKycIsoCountryRepository
) : ViewModel() {

    private var currentJob: Job? = null
    private val _isoList: MutableLiveData<List<IsoCountry>> = MutableLiveData()
    val isoList: LiveData<List<IsoCountry>>
        get() = _isoList

    fun loadCountries() {
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            _isoList.value = isoCountryRepository.getIsoCountries()
        }
    }
}
