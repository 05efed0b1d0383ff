/*
 * Exposes KYC progress as UI state by subscribing to the interactor's progress LiveData and
 * mapping each result into a KycUiState. Construction also starts a refresh, held as a coroutine
 * job that can be cancelled or restarted.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.start

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.start.IKycStartInteractor
import mob.exchange.tech.conn.domain.models.kyc.KycProgressInfo
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.KycUiState

class KycStartViewModel(
        private val interactor: IKycStartInteractor,
        sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {

    private val kycStep = MediatorLiveData<KycUiState<KycProgressInfo>>()
    private var currentJob: Job? = null

    val state: LiveData<KycUiState<KycProgressInfo>>
        get() = kycStep

    init {
        // Results flagged as canceled or expired are dropped, so the last shown state stays; a
        // result with neither value nor error is shown as loading with an empty KycProgressInfo.
        kycStep.addSource(interactor.getProgressInfo()) { result ->
            if (resultIsCanceledOrExpired(result)) return@addSource

            when {
                result.value != null -> kycStep.value = KycUiState(result.value!!)
                result.error != null -> kycStep.value = KycUiState(KycProgressInfo(),
                        isError = true)
                else -> {
                    result.logIfError()
                    kycStep.value = KycUiState(KycProgressInfo(), inProgress = true)
                }
            }
        }
        loadKycState()
    }

    private fun loadKycState() {
        // Any running refresh is cancelled first, so repeated requests never leave two refreshes
        // running at once.
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            interactor.refresh()
        }
    }

    fun cancelLoading() {
        currentJob?.cancel()
    }

    override fun repeatRequest() {
        loadKycState()
    }
}
