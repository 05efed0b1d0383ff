/*
 * Streams ticker updates for one symbol to an attached view on the main thread. subscribeToTicker
 * records the symbol, opens the socket ticker subscription and replaces any earlier Rx
 * subscription. unsubscribeFromTicker closes both, using the recorded symbol. detach drops the
 * view and the Rx subscription but leaves the socket subscription open.
 */
package mob.exchange.tech.conn.ui.fragments.charts.presenters.detail

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.SymbolTickerRepository
import mob.exchange.tech.conn.ui.views.detail.SymbolDetailView
import mob.exchange.tech.conn.utils.ErrorWrapper

class SymbolDetailPresenter<V : SymbolDetailView> {


    private var view: V? = null

    private val tickerRepository: ISymbolTickerRepository = SymbolTickerRepository()
    private var tickerDisposable: Disposable? = null
    private var symbolId: String = ""

    fun attach(view: V) {
        this.view = view
    }

    fun detach() {
        this.view = null
        tickerDisposable?.dispose()
    }

    fun subscribeToTicker(symbol: String) {
        symbolId = symbol
        PublicSubscriptionManager.subscribeTicker(symbol)
        // The earlier stream is disposed before the view check, so a call made without a view
        // still stops old updates while the socket subscription is kept.
        tickerDisposable?.dispose()

        if (view == null)
            return

        tickerDisposable = tickerRepository.subscribeToTicker(symbol)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ ticker: Ticker ->
                    view?.onTick(symbol, ticker)
                }, {
                    ErrorWrapper.onErrorConsumer(it)
                    view?.showError("error")

                })
    }

    fun unsubscribeFromTicker() {
        PublicSubscriptionManager.unsubscribeTicker(symbolId)
        tickerDisposable?.dispose()
    }

}
