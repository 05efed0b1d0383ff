/*
 * Holds the source and destination accounts of a transfer and carries out the transfer.
 * setInitialState and setState compute a TransfersState on a background coroutine and post it.
 * available derives the picker choices from each posted state, leaving out the account already
 * chosen on the other side. transfer reads the amount, currencyId and current state, calls the
 * API, records the transfer in RXCache and reposts the state so observers refresh. The result is
 * reported through one-time events.
 */
package mob.exchange.tech.conn.ui.fragments.transfer

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.domain.models.common.single_event.OneTimeData
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.utils.AnalyticsManager

class TransferViewModel : ViewModel() {
    private var initialAvailableDestinations: List<AccountType> = AccountType.getAvailableTypes()
    private var initialAvailableSources: List<AccountType> = AccountType.getAvailableTypes()
    val currencyId = MutableLiveData<String>()

    val state = MutableLiveData<TransfersState>()

    /**
     * Example: with state (A, B) and both lists [A, B, C], this gives sources [A, C] and
     * destinations [B, C].
     */
    val available: LiveData<Pair<List<AccountType>, List<AccountType>>> = Transformations.map(state) { (source, destination) ->
        val sources = initialAvailableSources.filter { it != destination }
        val destinations = initialAvailableDestinations.filter { it != source }
        sources to destinations
    }
    val onError = MutableLiveData<OneTimeData<Throwable>>()
    val transferComplete = MutableLiveData<OneTimeData<TransfersCompletionResult>>()

    /**
     * Replaces the allowed lists before setState runs, so the new state is checked against them;
     * omitted lists keep their current values.
     */
    fun setInitialState(
        source: AccountType? = null,
        destination: AccountType? = null,
        availableSources: List<AccountType> = initialAvailableSources,
        availableDestinations: List<AccountType> = initialAvailableDestinations
    ) {
        initialAvailableSources = availableSources
        initialAvailableDestinations = availableDestinations
        setState(source, destination)
    }

    /**
     * The state is posted rather than set, so state.value does not change until the main thread
     * handles the post.
     */
    fun setState(source: AccountType? = null, destination: AccountType? = null): Job = viewModelScope.launch(Dispatchers.Default) {
        val state = getTransfersState(source, destination)
        this@TransferViewModel.state.postValue(state)
    }

    private fun getTransfersState(source: AccountType?, destination: AccountType?): TransfersState {
        val currentSource = state.value?.source
        val currentDestination = state.value?.destination

        // A requested account outside the allowed list, including null, keeps the current one.
        val newSource = if (source !in initialAvailableSources) {
            currentSource
        } else {
            source
        }
        // If the result is still null, the first allowed destination is used, so this list must
        // not be empty.
        val newDestination = (if (destination !in initialAvailableDestinations) {
            currentDestination
        } else {
            destination
        }) ?: initialAvailableDestinations.first()

        // Example: current (A, B) and setState(null, A) give newSource A, which equals
        // newDestination A; the current source A also clashes, so findSourceFor(A) picks the
        // source.
        val resultSource = when {
            newSource != null && newSource != newDestination -> newSource
            currentSource == null || currentSource == newDestination -> findSourceFor(newDestination)
            else -> currentSource
        }

        return TransfersState(resultSource, newDestination)
    }

    private fun findSourceFor(destination: AccountType): AccountType {
        val available = initialAvailableSources.filter { it != destination }
        // Prefers the first other account whose balance for the current currency is not "0";
        // first() throws if no allowed source differs from the destination.
        return available.firstOrNull { it.getBalance(currencyId.value) != "0" } ?: available.first()
    }

    /**
     * The swap still passes through getTransfersState's checks, and the analytics event uses the
     * source from before the swap.
     */
    fun switch() {
        val (source, destination) = state.value ?: return
        setState(destination, source)

        AnalyticsManager.sendEvent(source.switchEvent)
    }

    fun transfer(amountString: String?): Job = viewModelScope.launch(Dispatchers.IO) {
        // A missing or unparsable amount, currency or state ends the job without posting any
        // event.
        val amount = amountString?.toBigDecimalOrNull() ?: return@launch
        val currencyId = currencyId.value ?: return@launch
        val (source, destination) = state.value ?: return@launch

        AnalyticsManager.sendEvent(destination.transferEvent)

        val response = runCatching { App.api.transfer(currencyId, amount, source.id, destination.id) }
        response.onSuccess {
            RXCache.localTransfer(currencyId, amount, source, destination)
            // Force elements update
            state.value?.let(state::postValue)
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessfulTransfer, bundleOf(
                "source" to source.id,
                "destination" to destination.id
            ))
            // it[0], the first element of the API response, becomes the id of the completion
            // result.
            transferComplete.postValue(OneTimeData(TransfersCompletionResult(it[0], amount.toDouble(), source, destination)))
        }.onFailure { onError.postValue(OneTimeData(it)) }
    }
}
