/*
 * Streams futures info for one symbol to a listener on the Android main thread. setSymbolId must
 * be called before subscribe, because subscribe does nothing while the symbol is null. subscribe
 * registers the symbol with the public socket subscription manager and observes the repository
 * stream. unsubscribe undoes both steps and also drops the listener, so a caller must set the
 * listener again before the next subscribe.
 */
package mob.exchange.tech.conn.domain.interactors.futuresInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.data.repository.trading.futuresInfo.IFuturesInfoRepository
import mob.exchange.tech.conn.utils.ErrorWrapper

class FuturesInfoInteractor(private val repository: IFuturesInfoRepository) : IFuturesInfoInteractor {

    private var listener: IFuturesInfoInteractor.Listener? = null
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    private var symbolId: String? = null

    override fun setSymbolId(symbolId: String) {
        this.symbolId = symbolId
    }

    override fun subscribe() {
        symbolId?.let {

            PublicSubscriptionManager.subscribeFuturesInfo(it)

            // An error is passed to ErrorWrapper and ends this subscription; it is not
            // resubscribed.
            val disposable: Disposable = repository.subscribeToFuturesInfo(it)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { futuresInfo ->
                                listener?.onFuturesInfoUpdate(futuresInfo)
                            },
                            { e -> ErrorWrapper.onError(e) })
            compositeDisposable.add(disposable)
        }

    }

    override fun unsubscribe() {
        symbolId?.let {
            PublicSubscriptionManager.unsubscribeFuturesInfo(it)
        }
        listener = null
        // clear disposes the held subscriptions but leaves the composite usable, so later
        // subscribe calls can still add to it.
        compositeDisposable.clear()
    }

    override fun setListener(listener: IFuturesInfoInteractor.Listener?) {
        this.listener = listener
    }

}
