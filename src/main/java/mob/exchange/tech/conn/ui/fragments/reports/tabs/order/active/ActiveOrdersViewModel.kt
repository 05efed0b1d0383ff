/*
 * Holds the active order reports for a reports tab and publishes them, along with progress, error
 * and cancellation state, through LiveData. start() registers a listener with the interactor; its
 * success callback replaces the cached list and republishes a locally filtered copy, while the
 * error and cancellation callbacks feed their own streams. Search text and order side are filtered
 * locally over the cache, while time and trade settings and the trade type trigger a reload.
 * stop() unregisters the listener.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.order.active

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import mob.exchange.tech.conn.domain.interactors.reports.orders.active.IActiveOrdersInteractor
import mob.exchange.tech.conn.domain.models.common.single_event.Action
import mob.exchange.tech.conn.domain.models.common.single_event.OneTimeData
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper

class ActiveOrdersViewModel(
    private val ordersInteractor: IActiveOrdersInteractor
) : ViewModel() {

    private var filterData: FilterData? = null
    private var searchText: String = ""

    /**
     * Unfiltered copy of the latest interactor result; applyFilter derives ordersData from it, so
     * search and side changes need no reload.
     */
    private var activeOrders = arrayListOf<OrderReport>()

    private val progressData = MutableLiveData<Boolean>()
    private val ordersData = MutableLiveData<List<OrderReport>>()
    private val ordersErrorData = MutableLiveData<Boolean>()
    private val orderCancellationData = MutableLiveData<OneTimeData<OrderReport>>()
    private val cancelOrdersErrorData = MutableLiveData<Action>()
    /**
     * Starts at SPOT; loadOrders and cancelOrder read it with !!, relying on this initial value.
     */
    private val selectedTradeTypeData = MutableLiveData(FilterData.Trades.SPOT)

    val progress: LiveData<Boolean>
        get() = progressData

    val orders: LiveData<List<OrderReport>>
        get() = ordersData

    val ordersError: LiveData<Boolean>
        get() = ordersErrorData

    val orderCancellation: LiveData<OneTimeData<OrderReport>>
        get() = orderCancellationData

    val cancelOrderError: LiveData<Action>
        get() = cancelOrdersErrorData

    val selectedTradeType: LiveData<FilterData.Trades>
        get() = selectedTradeTypeData

    fun setTradeType(type: FilterData.Trades) {
        // Selecting the already-selected type is ignored, so it causes no reload.
        if (selectedTradeTypeData.value != type) {
            selectedTradeTypeData.value = type
            loadOrders()
        }
    }

    fun start() {
        ordersInteractor.subscribe(object : IActiveOrdersInteractor.Listener {
            override fun onSuccess(orders: List<OrderReport>) {
                activeOrders.clear()
                activeOrders.addAll(orders)
                // Each flag is reset only when it is currently true, so observers get no redundant
                // false emissions.
                if (progressData.value == true) progressData.value = false
                if (ordersErrorData.value == true) ordersErrorData.value = false
                applyFilter()
            }

            override fun onError(throwable: Throwable) {
                ErrorWrapper.onError(throwable)
                ordersErrorData.value = true
            }

            override fun onCancelOrder(order: OrderReport) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessfulCancelOrder)
                orderCancellationData.value = OneTimeData(order)
            }

            override fun onCancelOrderError(throwable: Throwable) {
                ErrorWrapper.onError(throwable)
                cancelOrdersErrorData.value = Action(true)
            }
        })
    }

    fun stop() {
        ordersInteractor.unsubscribe()
    }

    fun filter(text: String) {
        // Unchanged text returns early, so no refilter runs.
        if (text == searchText) return
        searchText = text
        applyFilter()
    }

    // Reloads from the interactor when time or trade settings change; a side-only change is filtered locally
    fun filter(filterData: FilterData) {
        // The first filter received always loads, because there is nothing yet to compare it with.
        if (this.filterData == null || this.filterData!!.timeAndTradeIsChanged(filterData)) {
            this.filterData = filterData.copy()
            loadOrders()
        } else if (this.filterData!!.side != filterData.side) {
            this.filterData = filterData.copy()
            applyFilter()
        }
    }

    fun refreshOrders() {
        // Does nothing until a filter has been set.
        filterData?.let { loadOrders() }
    }

    fun loadOrders() {
        progressData.value = true
        filterData?.let {
            // The selected trade type overrides the filter's own trades value, so the selection
            // made through setTradeType decides what is loaded.
            ordersInteractor.loadOrders(it.copy(trades = selectedTradeTypeData.value!!))
        }
    }

    fun cancelOrder(id: String) {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.OrderCanceled)
        ordersInteractor.cancelOrder(id, selectedTradeTypeData.value!!)
    }

    private fun applyFilter() {
        // Slashes are removed because the matched key is base and quote joined without a
        // separator; for example "BTC/USD" becomes "BTCUSD" and matches an order with base "BTC"
        // and quote "USD", ignoring case.
        val searchText = searchText.replace("/", "")
        // A null side means no side restriction, because side ?: it.side then compares each
        // order's side with itself.
        val side = this.filterData?.orderSide
        ordersData.value = activeOrders.filter {
            (it.baseCurrency + it.quoteCurrency)
                .contains(searchText, true) && it.side == (side ?: it.side)
        }
    }
}
