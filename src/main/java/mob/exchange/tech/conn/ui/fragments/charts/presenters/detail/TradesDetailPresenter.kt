/*
 * Shows trades for one symbol. On bind, after a half-second delay, it draws any cached trades and
 * subscribes to a stream whose events go either to setTrades (snapshot) or to updateTrades
 * (update). The isSubscribed flag stops repeated calls from stacking streams until unbindView
 * runs. unbindView closes the trade and ticker socket subscriptions, clears the Rx subscriptions
 * and resets the flag.
 */
package mob.exchange.tech.conn.ui.fragments.charts.presenters.detail

import android.os.Handler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.ui.fragments.charts.presenters.BasePresenter
import mob.exchange.tech.conn.ui.views.detail.TradesDetail

class TradesDetailPresenter<V : TradesDetail> : BasePresenter<V>() {
    @JvmName("setSymbolFn") fun setSymbol(value: String) { symbol = value }
    var symbol: String = "null"
    var disposable = CompositeDisposable()
    private var isSubscribed: Boolean = false
    private val DISPLAY_DELAY = 500L

    @JvmName("setViewIsVisibleFn") fun setViewIsVisible(value: Boolean) { viewIsVisible = value }
    var viewIsVisible: Boolean = true

    override fun bindView(view: V) {
        super.bindView(view)
        // The delayed call reads symbol when it runs, so a symbol set during the delay is the one
        // used.
        Handler().postDelayed({
            subscribeToTrades(symbol)
        }, DISPLAY_DELAY)
    }

    fun subscribeToTrades(symbol: String) {
        if (!isSubscribed) {
            getSnapshot()
            disposable.add(
                    PublicData
                            .tradesProvider
                            .subscribeToTrades(symbol)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                // Events that arrive while viewIsVisible is false are dropped, not
                                // queued.
                                if (viewIsVisible)
                                    when {
                                        // Snapshot and update are looked up by symbol, and a
                                        // snapshot wins when both are set.
                                        it.snapshot != null -> view?.setTrades(it.snapshot.getValue(symbol))
                                        it.update != null -> view?.updateTrades(it.update.getValue(symbol))
                                    }
                            }, {
                                view?.showError(it.localizedMessage)
                            })
            )
            PublicSubscriptionManager.subscribeTrades(symbol)
            isSubscribed = true
        }
    }

    private fun getSnapshot() {
        val trades = PublicData.tradesProvider.getTrades(symbol)
        if (trades != null) {
            view?.setTrades(trades)
        }
    }

    override fun unbindView() {
        PublicSubscriptionManager.unsubscribeTrades(symbol)
        PublicSubscriptionManager.unsubscribeTicker(symbol)
        disposable.clear()
        isSubscribed = false
        super.unbindView()
    }
}
