/*
 * Holds the state for one margin position's screen and its close flow, fed by two interactor
 * subscriptions. start subscribes to position updates for symbolId and to close results, and stop
 * unsubscribes both. Each position update, and each close click, asks the close interactor for two
 * strings that are published together with the position for the close dialog. Close outcomes
 * arrive through the close listener and are republished as OneTimeData events.
 */
package mob.exchange.tech.conn.ui.fragments.trades.margin.position

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import mob.exchange.tech.conn.domain.interactors.trading.position.IClosePositionInteractor
import mob.exchange.tech.conn.domain.interactors.trading.position.IPositionInteractor
import mob.exchange.tech.conn.domain.models.common.single_event.OneTimeData
import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull
import mob.exchange.tech.conn.utils.ErrorWrapper

class MarginPositionViewModel(
    private val positionInteractor: IPositionInteractor,
    private val closeInteractor: IClosePositionInteractor
) : ViewModel() {

    private val _show = MutableLiveData<MarginPositionFull>()
    private val _showClosePositionDialog = MutableLiveData<OneTimeData<MarginPositionFull>>()
    private val _dataClosePositionDialog = MutableLiveData<Triple<MarginPositionFull, String, String>>()
    private val _closePositionSuccess = MutableLiveData<OneTimeData<MarginPositionFull>>()
    private val _closePositionError = MutableLiveData<OneTimeData<MarginPositionFull>>()
    /**
     * symbolId is read only when start subscribes, so it must be set before start; changing it
     * later has no effect until the next start.
     */
    @JvmName("setSymbolIdFn") fun setSymbolId(value: String) { symbolId = value }
    var symbolId: String = ""
    val position: LiveData<MarginPositionFull> get() = _show
    val closePositionSuccess: LiveData<OneTimeData<MarginPositionFull>> get() = _closePositionSuccess
    val closePositionError: LiveData<OneTimeData<MarginPositionFull>> get() = _closePositionError
    val showClosePositionDialog: LiveData<OneTimeData<MarginPositionFull>> get() = _showClosePositionDialog
    val dataClosePositionDialog: LiveData<Triple<MarginPositionFull, String, String>> get() = _dataClosePositionDialog

    fun start() {
        subscribeToPositionChanges()
        subscribeToClosePosition()
    }

    fun stop() {
        positionInteractor.unsubscribe()
        closeInteractor.unsubscribe()
    }

    /**
     * Computes the dialog data first, then emits the show event with the same position.
     */
    fun closePositionClicked() {
        // Does nothing until the first position update has filled _show.
        val position = _show.value ?: return
        calculateClosePositionData(position)
        _showClosePositionDialog.value = OneTimeData(position)
    }

    fun calculateClosePositionData(position: MarginPositionFull) {
        // The result arrives through the callback, so the Triple is published whenever the
        // interactor answers, not on return.
        closeInteractor.getCloseValues(position) {
            _dataClosePositionDialog.value = Triple(position, it.first, it.second)
        }
    }

    /**
     * Success or failure comes back through the listener registered in subscribeToClosePosition,
     * not from this call.
     */
    fun closePosition(marginPosition: MarginPositionFull) {
        closeInteractor.closePosition(marginPosition)
    }

    private fun subscribeToPositionChanges() {
        positionInteractor.subscribe(symbolId, object : IPositionInteractor.Listener {
            override fun onPositionChanged(position: MarginPositionFull) {
                // Compared with equals, so an identical update skips both the recomputation and
                // the LiveData emission.
                if (_show.value != position) {
                    // Runs before _show is set, so the close data is requested for the new
                    // position first.
                    calculateClosePositionData(position)
                    _show.value = position
                }
            }
        })
    }

    private fun subscribeToClosePosition() {
        closeInteractor.subscribe(object : IClosePositionInteractor.Listener {
            override fun onClosePosition(marginPosition: MarginPositionFull) {
                _closePositionSuccess.value = OneTimeData(marginPosition)
            }

            // Emits the failed position for the UI and also passes the throwable to ErrorWrapper.
            override fun onClosePositionError(error: Throwable, marginPosition: MarginPositionFull) {
                _closePositionError.value = OneTimeData(marginPosition)
                ErrorWrapper.onError(error)
            }
        })
    }
}
