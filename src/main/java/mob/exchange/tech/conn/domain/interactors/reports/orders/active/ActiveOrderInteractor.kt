/*
 * Loads the active order report for a filter and repeats that load whenever the spot, margin or
 * futures order stream emits; it also sends cancel requests by market type. Results reach the
 * listener on the main thread. The filter from the last loadOrders call drives those reloads, and
 * all subscriptions share one bag that unsubscribe clears.
 */
package mob.exchange.tech.conn.domain.interactors.reports.orders.active

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.repository.reports.order.ICancelOrderRepository
import mob.exchange.tech.conn.data.repository.reports.order.IOrderReportRepository
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData

class ActiveOrderInteractor(
    private val reportRepository: IOrderReportRepository,
    private val cancelReportRepository: ICancelOrderRepository) : IActiveOrdersInteractor {
    private var listener: IActiveOrdersInteractor.Listener? = null

    private var filterData: FilterData? = null
    private val disposableBag = CompositeDisposable()
    private var loadDisposable: Disposable? = null

    override fun loadOrders(filterData: FilterData) {
        this.filterData = filterData

        // Both numeric arguments are fixed at 0 on every call; only the filter varies between
        // loads.
        val commonOrderObservable =  reportRepository.getOrderReport(0, filterData, 0)
        val disposable = commonOrderObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { orders ->
                    listener?.onSuccess(orders)
                },
                { throwable ->
                    listener?.onError(throwable)
                }
            )

        // Kept in the bag so unsubscribe can stop late results from reaching a removed listener.
        // A previous load for an older filter is disposed so its result cannot arrive last.
        loadDisposable?.let { disposableBag.remove(it) }
        loadDisposable = disposable
        disposableBag.add(disposable)
    }

    override fun cancelOrder(id: String, trades: FilterData.Trades) {
        // UNKNOWN is sent through the spot cancel call, the same as SPOT; each other market type
        // has its own repository method.
        val cancelSingle = when(trades) {
            FilterData.Trades.UNKNOWN -> cancelReportRepository.cancelSpotOrder(id)
            FilterData.Trades.SPOT -> cancelReportRepository.cancelSpotOrder(id)
            FilterData.Trades.MARGIN -> cancelReportRepository.cancelMarginOrder(id)
            FilterData.Trades.FUTURES -> cancelReportRepository.cancelFuturesOrder(id)
        }

        // There is no subscribeOn here, unlike loadOrders, so the request runs on the calling
        // thread or on whatever scheduler the repository's Single sets; only delivery is moved to
        // the main thread.
        val disposable = cancelSingle
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { cancelOrder ->
                   listener?.onCancelOrder(cancelOrder)
                },
                { throwable ->
                    listener?.onCancelOrderError(throwable)
                }
            )
        disposableBag.add(disposable)
    }

    override fun subscribe(listener: IActiveOrdersInteractor.Listener) {
        this.listener = listener

        // Reload the orders whenever any order stream reports a change
        Observable.merge(
            TradingData.getSpotOrdersData().orderObservable
                .map { true },
            TradingData.getMarginOrdersData().orderObservable
                .map { true },
            TradingData.getFuturesOrdersData().orderObservable
                .map { true }
        )

            .subscribe {
                // The filter is read when the stream emits, so a reload always uses the latest
                // filter passed to loadOrders; before the first load this does nothing.
                filterData?.let {
                    loadOrders(it)
                }
            }.run(disposableBag::add)
    }

    override fun unsubscribe() {
        listener = null
        // Calling clear rather than dispose keeps the bag usable, so a later subscribe can add new
        // subscriptions to it.
        disposableBag.clear()
    }

}
