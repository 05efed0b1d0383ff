/*
 * Holds the list of margin pairs offered for selection and narrows it by search text. The
 * interactor pushes full lists through the Listener callbacks. A list that differs from the cached
 * one is stored unfiltered and filtered again with the last search text. The screen must call one
 * of the subscribe methods first, and onCleared unsubscribes.
 */
package mob.exchange.tech.conn.ui.fragments.margin.select_margin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import mob.exchange.tech.conn.domain.interactors.margin.select.IMarginPairsInteractor
import mob.exchange.tech.conn.domain.models.common.single_event.Action
import mob.exchange.tech.conn.domain.models.margin.MarginPair
import mob.exchange.tech.conn.utils.ErrorWrapper

class SelectMarginViewModel(private val interactor: IMarginPairsInteractor) : ViewModel(),
    IMarginPairsInteractor.Listener {

    private val _marginPairs = MutableLiveData<List<MarginPair>>()
    val marginPairs: LiveData<List<MarginPair>>
        get() = _marginPairs

    private val _updateError = MutableLiveData<Action>()
    val updateError: LiveData<Action>
        get() = _updateError

    private var unfilteredMarginPairs: List<MarginPair>? = null
    private var searchText = ""

    fun subscribeToSpotMargin() {
        interactor.subscribeToSpotMargin(this)
    }

    fun subscribeToFuturesMargin() {
        interactor.subscribeToFuturesMargin(this)
    }

    fun subscribeToAllMargin() {
        interactor.subscribeToAllMargin(this)
    }

    fun onTextChanged(text: String) {
        // Empty text brings back the full list. Before the first update nothing is emitted.
        if (text.isEmpty()) {
            searchText = ""
            unfilteredMarginPairs?.let { _marginPairs.value = it }
            return
        }

        // Slashes are dropped so that "BTC/USDT" matches the joined "BTCUSDT", which is compared
        // ignoring case.
        searchText = text.replace("/", "")

        unfilteredMarginPairs?.run {
            _marginPairs.value = filter {
                (it.baseCurrency + it.quoteCurrency).contains(searchText, true)
            }
        }
    }

    override fun onMarginPairsUpdate(marginPairs: List<MarginPair>) {
        // An equal list is skipped, so repeated identical pushes do not emit again.
        if (unfilteredMarginPairs != marginPairs) {
            unfilteredMarginPairs = marginPairs
            onTextChanged(searchText)
        }
    }

    override fun onUpdateError(error: Throwable) {
        ErrorWrapper.onError(error)
        _updateError.value = Action(true)
    }

    override fun onCleared() {
        super.onCleared()
        interactor.unsubscribe()
    }
}
