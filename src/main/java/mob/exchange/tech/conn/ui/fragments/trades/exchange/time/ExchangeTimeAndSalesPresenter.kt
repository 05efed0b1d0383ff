/*
 * Holds the selected symbol and feeds its trades to the attached view. It first shows the trade
 * list cached by the public trades provider, then streams snapshots and updates from that provider
 * onto the main thread. subscribeOnTrades reads the symbol when it is called, so setCurrency has
 * to come first. The isSubscribed flag and the CompositeDisposable are shared by subscribe,
 * unsubscribe and detach. Pushes are dropped while viewIsVisible is false, and view calls do
 * nothing while no view is attached.
 */
package mob.exchange.tech.conn.ui.fragments.trades.exchange.time

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkBroadcast
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager

class ExchangeTimeAndSalesPresenter : ExchangeTimeAndSalesContract.Presenter {

    private var view: ExchangeTimeAndSalesContract.View? = null

    private val disposable = CompositeDisposable()

    private var isSubscribed = false

    private var currency = "BTCUSDT"

    override var viewIsVisible = true

    override fun attachView(view: ExchangeTimeAndSalesContract.View) {
        this.view = view
    }

    override fun detachView() {
        // dispose, unlike the clear in unsubscribeOnTrades, leaves the container disposing
        // anything added to it later.
        disposable.dispose()
        isSubscribed = false
        view = null
    }

    override fun unsubscribeOnTrades() {
        disposable.clear()
        isSubscribed = false
    }

    override fun setCurrency(currency: String) {
        this.currency = currency
    }

    override fun subscribeOnTrades() {
        // Stops a second stream for the same symbol; the flag is reset by unsubscribeOnTrades,
        // detachView or a stream error.
        if (!isSubscribed) {
            // Drops any stream kept from an earlier symbol before the new one is added.
            disposable.clear()
            // Shows cached trades at once, before the stream sends its first result.
            getTradesSnapshot()
            disposable.add(PublicData.tradesProvider
                .subscribeToTrades(currency)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (viewIsVisible) {
                        val snapshot = result.snapshot
                        val update = result.update
                        if (snapshot != null) {
                            // getValue throws if the map has no entry for the current symbol.
                            view?.setTimesAndSalesSnapShot(snapshot.getValue(currency))
                        } else if (update != null) {
                            view?.updateTimesAndSales(update.getValue(currency))
                        }
                    }
                }, {
                    isSubscribed = false
                    view?.showError(it.localizedMessage)
                }))
            // Asks the socket layer for this symbol's trades after the observer above is already
            // in place.
            PublicSubscriptionManager.subscribeTrades(currency)
            // Only treat the subscription as active when a connection is up
            if (NetworkBroadcast.isConnected() == true) {
                isSubscribed = true
            }
        }
    }

    private fun getTradesSnapshot() {
        val tradesList = PublicData.tradesProvider.getTrades(currency)
        if (tradesList != null)
            view?.setTimesAndSalesSnapShot(tradesList)
    }

    override fun getSymbolInfo() {
        // Nothing is shown when the cache has no entry for the symbol.
        RXCache.getSymbol(currency)?.let {
            view?.settingHeadline(it.baseCurrencyName, it.feeCurrencyName)
        }
    }

}
