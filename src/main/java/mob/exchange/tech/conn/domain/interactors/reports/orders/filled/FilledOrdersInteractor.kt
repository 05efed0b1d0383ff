/*
 * Pages the order report in chunks of LIMIT on top of the paged base loader, dropping orders with
 * status NEW or SUSPENDED from every page. It keeps a copy of the latest requested filter. While
 * subscribed, it reloads the first page one second after any spot, margin or futures order change.
 */
package mob.exchange.tech.conn.domain.interactors.reports.orders.filled

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.data.repository.reports.order.IOrderReportRepository
import mob.exchange.tech.conn.domain.interactors.reports.IReportPaginationInteractor
import mob.exchange.tech.conn.domain.interactors.reports.ReportPaginationInteractor
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport

class FilledOrdersInteractor(
    private val repository: IOrderReportRepository): ReportPaginationInteractor<OrderReport>(){
    private var filterData:FilterData? = null
    private var updateDisposable: Disposable? = null

    override fun subscribe(listener: IReportPaginationInteractor.Listener<OrderReport>, filterData: FilterData?) {
        super.subscribe(listener, filterData)
        // Kept as its own copy; getObservable replaces it with each new request's filter, so
        // change-triggered reloads follow the last filter used.
        this.filterData = filterData?.copy()

        // Reload the first page shortly after any order stream reports a change
        updateDisposable = Observable.merge(
            TradingData.getSpotOrdersData().orderObservable
                .map { true },
            TradingData.getMarginOrdersData().orderObservable
                .map { true },
            TradingData.getFuturesOrdersData().orderObservable
                .map { true }
        )
            .delay(1, TimeUnit.SECONDS)
            .subscribe {
                this@FilledOrdersInteractor.filterData?.let {
                    loadSnapshot(it)
                }
            }
    }

    override fun unsubscribe() {
        filterData = null
        updateDisposable?.dispose()
        super.unsubscribe()
    }

    override fun getObservable(filterData: FilterData): Single<List<OrderReport>> {
        this.filterData = filterData.copy()
        return repository.getOrderReport(LIMIT, filterData, offset).map { reports ->
            offset += reports.size
            reports.filter { b ->
                b.status != Order.Status.NEW && b.status != Order.Status.SUSPENDED
            }
        }
    }
}
