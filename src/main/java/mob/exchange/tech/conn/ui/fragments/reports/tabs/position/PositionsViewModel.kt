/*
 * Backs a positions report screen by keeping the latest margin positions for the selected trade
 * type and exposing a search-filtered copy as LiveData. start() subscribes the positions and
 * close-position interactors and sets the leverage interactor to derivatives, and stop()
 * unsubscribes all three. Position updates arrive through positionsListener, which stores the raw
 * list and reapplies the current search text. Progress starts true and blocks filtering until the
 * first update or error arrives. Closing a position goes through a dialog: its values are fetched
 * through a callback, and the close result is published as success or error.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.position

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.crashlytics.FirebaseCrashlytics

import mob.exchange.tech.conn.domain.interactors.margin.leverage.ILeverageInteractor
import mob.exchange.tech.conn.domain.interactors.reports.position.IPositionsListInteractor
import mob.exchange.tech.conn.domain.interactors.trading.position.IClosePositionInteractor
import mob.exchange.tech.conn.domain.models.common.single_event.Action
import mob.exchange.tech.conn.domain.models.common.single_event.OneTimeData
import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull
import mob.exchange.tech.conn.ui.fragments.margin.transfer.MarginAccountType
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.utils.ErrorWrapper

class PositionsViewModel(
    private val positionsInteractor: IPositionsListInteractor,
    private val leverageInteractor: ILeverageInteractor,
    private val closeInteractor: IClosePositionInteractor
) : ViewModel() {

    class PositionsUpdateException(
        cause: Throwable
    ) : Exception(
        "Error when positions update",
        cause
    )

    /**
     * Ignores an update equal to the list currently shown, so observers are not re-notified with
     * the same data.
     */
    private val positionsListener = object : IPositionsListInteractor.Listener {
        override fun onPositionsUpdate(marginPositions: List<MarginPositionFull>) {
            if (_filteredPositions.value != marginPositions) {
                // Progress must be cleared before onTextChanged runs, because that method returns
                // early while progress is true and the new list would never be published.
                _progress.value = false
                // Refresh the close dialog data for the position currently shown in it
                marginPositions.find { it.symbol == _dataClosePositionDialog.value?.first?.symbol }?.let {
                    calculateClosePositionData(it)
                }
                originPositions = marginPositions
                // Reapplies the remembered search text to the new raw list, so an active filter
                // survives each update.
                onTextChanged(searchText)
            }
        }

        override fun onPositionsUpdateError(error: Throwable) {
            // Wraps the cause so these failures are grouped under one exception type in crash
            // reports.
            FirebaseCrashlytics.getInstance()
                .recordException(PositionsUpdateException(error))
            _progress.value = false
            _updatePositionsError.value = Action(true)
            ErrorWrapper.onError(error)
        }
    }

    /**
     * Unfiltered latest list, which is the source for every search filter.
     */
    private var originPositions: List<MarginPositionFull> = emptyList()
    private var searchText: String = ""
    private val _selectedTradeType: MutableLiveData<FilterData.Trades> =
        MutableLiveData(FilterData.Trades.MARGIN)
    val selectedTradeType: LiveData<FilterData.Trades> = _selectedTradeType
    private val _filteredPositions: MutableLiveData<List<MarginPositionFull>> = MutableLiveData()
    val positions: LiveData<List<MarginPositionFull>> = _filteredPositions
    private val _updatePositionsError: MutableLiveData<Action> = MutableLiveData()
    val updatePositionError: LiveData<Action> = _updatePositionsError
    private val _closePositionSuccess: MutableLiveData<OneTimeData<MarginPositionFull>> =
        MutableLiveData()
    val closePositionSuccess: LiveData<OneTimeData<MarginPositionFull>> = _closePositionSuccess
    private val _closePositionError: MutableLiveData<OneTimeData<MarginPositionFull>> =
        MutableLiveData()
    val closePositionError: LiveData<OneTimeData<MarginPositionFull>> = _closePositionError
    private val _showClosePositionDialog: MutableLiveData<OneTimeData<MarginPositionFull>> =
        MutableLiveData()
    val showClosePositionDialog: LiveData<OneTimeData<MarginPositionFull>> =
        _showClosePositionDialog
    private val _dataClosePositionDialog: MutableLiveData<Triple<MarginPositionFull, String, String>> =
        MutableLiveData()
    val dataClosePositionDialog: LiveData<Triple<MarginPositionFull, String, String>> =
        _dataClosePositionDialog
    /**
     * Starts true so the screen shows loading until the first listener callback.
     */
    private val _progress: MutableLiveData<Boolean> = MutableLiveData(true)
    val progress: LiveData<Boolean> = _progress

    fun setSelectedLeverage(position: MarginPositionFull, leverage: Int) {
        leverageInteractor.changeLeverage(position.symbol, leverage)
    }

    fun start() {
        // The trade type is created as MARGIN and setTradeType only assigns a non-null type, so a
        // value is present here.
        subscribeToUpdatePositions(_selectedTradeType.value!!)
        subscribeToClosePosition()
        leverageInteractor.setType(MarginAccountType.Derivatives)
    }

    fun stop() {
        positionsInteractor.unsubscribe()
        closeInteractor.unsubscribe()
        leverageInteractor.unsubscribe()
    }

    fun onTextChanged(text: String) {
        searchText = text
        // Only the search text is recorded until the first update arrives; that update then
        // applies it.
        if (_progress.value == true) return
        if (text.isEmpty()) _filteredPositions.value = originPositions
        else {
            // Matches against the joined base and quote currencies, ignoring case, after removing
            // slashes. For example, "btc/usd" becomes "btcusd" and matches a BTC and USD position,
            // and "usd" matches too.
            val filtered = originPositions.filter {
                (it.baseCurrency + it.quoteCurrency).contains(text.replace("/", ""), true)
            }
            _filteredPositions.value = filtered
        }
    }

    fun closePositionClicked(position: MarginPositionFull) {
        // The values arrive through a callback, so the dialog may be shown before
        // dataClosePositionDialog is filled.
        calculateClosePositionData(position)
        _showClosePositionDialog.value = OneTimeData(position)
    }

    fun calculateClosePositionData(position: MarginPositionFull) {
        closeInteractor.getCloseValues(position) {
            // Holds the position with the two strings returned by the interactor.
            _dataClosePositionDialog.value = Triple(position, it.first, it.second)
        }
    }

    fun closePosition(marginPosition: MarginPositionFull) {
        closeInteractor.closePosition(marginPosition)
    }

    fun setTradeType(type: FilterData.Trades) {
        // Resubscribes only when the type actually changes.
        if (_selectedTradeType.value != type) {
            _selectedTradeType.value = type
            subscribeToUpdatePositions(type)
        }
    }

    private fun subscribeToUpdatePositions(type: FilterData.Trades = FilterData.Trades.MARGIN) {
        // Unsubscribing first ensures only one positions subscription feeds the listener.
        positionsInteractor.unsubscribe()
        positionsInteractor.subscribe(type = type, listener = positionsListener)
    }

    private fun subscribeToClosePosition() {
        closeInteractor.subscribe(object : IClosePositionInteractor.Listener {
            override fun onClosePosition(marginPosition: MarginPositionFull) {
                _closePositionSuccess.value = OneTimeData(marginPosition)
            }

            override fun onClosePositionError(error: Throwable, marginPosition: MarginPositionFull) {
                // The error event carries the position as well, so the UI can tell which close
                // failed.
                _closePositionError.value = OneTimeData(marginPosition)
                ErrorWrapper.onError(error)
            }
        })
    }
}
