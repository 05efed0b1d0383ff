/*
 * Shows candlestick data for one symbol and period. Cached candles are drawn after a short delay,
 * and then a live candle stream redraws the chart from the cache about once per second at most.
 * The socket subscription is opened after the Rx pipeline is attached. It is closed in unbindView
 * before the base class clears the view and the disposables.
 */
package mob.exchange.tech.conn.ui.fragments.charts.presenters.detail

import android.os.Handler
import io.reactivex.BackpressureOverflowStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.Period
import mob.exchange.tech.conn.ui.views.detail.ChartView

class CandlesChartPresenter<T : ChartView> : ChartPresenter<T> {

    @JvmOverloads
    constructor(candlePeriod: String? = null) : super() {
        // A null argument falls back to the one-day period label.
        period = candlePeriod ?: Period.ONE_DAY.label
    }


    companion object {
        private const val DISPLAY_DELAY = 200L
    }

    @JvmName("setPeriodFn") fun setPeriod(value: String) { period = value }
    var period: String = Period.ONE_DAY.label
    private val handler = Handler()

    override fun subscribeToCharts() {
        val candles = PublicData.candlesProvider.getCandles(symbol, period)
        if (candles == null) {
            subscibeToCandlesUpdate()
        } else {
            // Both posts use the same delay on the same handler, so the cached draw runs before
            // the update subscription starts.
            handler.postDelayed({ view?.updateChart(candles) }, DISPLAY_DELAY)
            handler.postDelayed({ subscibeToCandlesUpdate() }, DISPLAY_DELAY)
        }
    }

    override fun unsubscribeFromCharts() {

    }

    override fun unbindView() {
        PublicSubscriptionManager.unsubscribeCandles(symbol, period)
        super.unbindView()
    }

    fun dispose() {
        compositeDisposable.clear()
    }

    private fun subscibeToCandlesUpdate() {
        // Captured locally so the callback keeps reading the period this subscription was made
        // for, even if period changes later.
        val period = this.period
        // Up to 100 pending events are buffered, with the oldest dropped on overflow, and sampling
        // then passes on only the latest one each second.
        compositeDisposable.addAll(PublicData.candlesProvider.subscribeToCandles(symbol, period)
                .onBackpressureBuffer(100, RXCache.onOverflow, BackpressureOverflowStrategy.DROP_OLDEST)
                .sample(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A stream event only signals a change: the full list is read again from the
                    // cache, and an empty list is drawn if nothing is cached.
                    val candles = PublicData.candlesProvider.getCandles(symbol, period) ?: arrayListOf()
                    view?.updateChart(candles)
                }, {
                    view?.showError(it?.localizedMessage ?: "Something went wrong")
                }))
        PublicSubscriptionManager.subscribeCandles(symbol, period)
    }
}
