/*
 * Feeds a depth chart for one symbol with the order book's ask and bid lists. The chart is fed
 * once at once, and again after order book stream events, throttled to at most one redraw every
 * two seconds.
 */
package mob.exchange.tech.conn.ui.fragments.charts.presenters.detail

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.ui.fragments.charts.charts.DepthChart
import mob.exchange.tech.conn.ui.views.detail.ChartView

class DepthPresenter<T : ChartView> : ChartPresenter<T>() {
    private var orderbookDisposable: Disposable? = null

    override fun subscribeToCharts() {
        updateOrderbook()
        orderbookDisposable = PublicData.orderBookProvider
                .subscribeToOrderBook(symbol)
                .subscribeOn(Schedulers.io())
                .throttleFirst(2, TimeUnit.SECONDS)
                .observeOn(Schedulers.computation())
                .subscribe({
                    updateOrderbook()
                }, {

                })
    }

    override fun unsubscribeFromCharts() {
        orderbookDisposable?.dispose()
    }

    private fun updateOrderbook() {
        // Nothing is drawn while no order book is cached for the symbol.
        val orderBook = PublicData.orderBookProvider.getOrderBook(symbol) ?: return
        val askList = orderBook.getAskList()
        val bidList = orderBook.getBidList()
        // Both sides reach the chart as a single holder inside a one-element list.
        view?.updateChart(listOf(DepthChart.AskBidHolder(askList, bidList)))
    }

}
