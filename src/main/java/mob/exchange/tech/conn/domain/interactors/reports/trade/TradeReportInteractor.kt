/*
 * Loads trade history page by page for the trade report and maps each order-history entry to a
 * TradeReport row. Subscribing stores a copy of the filter and listens to the spot, margin and
 * futures order streams. One second after each order event, the stored filter is passed to
 * loadSnapshot. Every request asks for up to LIMIT entries from the inherited offset and then
 * advances that offset by the count received, so successive calls page forward. Unsubscribing
 * clears the filter before disposing the order listener, so any pending delayed event finds no
 * filter and does nothing.
 */
package mob.exchange.tech.conn.domain.interactors.reports.trade

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.network.rest.dto.OrderHistoryResponse
import mob.exchange.tech.conn.data.repository.reports.trade.ITradeHistoryRepository
import mob.exchange.tech.conn.domain.interactors.reports.IReportPaginationInteractor
import mob.exchange.tech.conn.domain.interactors.reports.ReportPaginationInteractor
import mob.exchange.tech.conn.mappers.trade.OrderHistoryResponseToTradeReport
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.fragments.reports.tabs.trade.TradeReport

/**
 * Number of entries requested per page.
 */
private const val LIMIT = 100

class TradeReportInteractor(
    private val repository: ITradeHistoryRepository
) : ReportPaginationInteractor<TradeReport>() {

    private val mapper = OrderHistoryResponseToTradeReport()

    /**
     * The filter of the latest request. The order-update listener reuses it, and it is null before
     * subscribe and after unsubscribe, when updates are ignored.
     */
    private var filterData: FilterData? = null
    private var updateDisposable: Disposable? = null

    override fun subscribe(listener: IReportPaginationInteractor.Listener<TradeReport>, filterData: FilterData?) {
        super.subscribe(listener, filterData)
        this.filterData = filterData?.copy()
        // Reload the snapshot shortly after any spot, margin or futures order update
        updateDisposable = Observable.merge(
                TradingData.getSpotOrdersData().orderObservable.map { true },
                TradingData.getMarginOrdersData().orderObservable.map { true },
                TradingData.getFuturesOrdersData().orderObservable.map { true }
        ).delay(1, TimeUnit.SECONDS)
            .subscribe { this.filterData?.apply(::loadSnapshot) }
    }

    override fun unsubscribe() {
        filterData = null
        updateDisposable?.dispose()
        super.unsubscribe()
    }

    override fun getObservable(filterData: FilterData): Single<List<TradeReport>> {
        return getTradesObservable(filterData)
            .map { trades -> trades.map(mapper::map) }
    }

    private fun getTradesObservable(filterData: FilterData): Single<List<OrderHistoryResponse>> {
        this.filterData = filterData.copy()
        // Example: offset 0 with 100 entries returned makes the next page start at 100. An empty
        // or failed response leaves the offset unchanged.
        return repository.getTradeHistory(LIMIT, filterData, offset)
            .doOnSuccess { offset += it.size }
    }
}
