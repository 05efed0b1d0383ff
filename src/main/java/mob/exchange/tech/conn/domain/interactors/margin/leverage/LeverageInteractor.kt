/*
 * Tracks one margin account, spot or derivatives, for one symbol and lets the caller change its
 * leverage. setType and setSymbolId choose the repositories and normalize the symbol. subscribe
 * then streams account updates, and changeLeverage sends a new leverage value. Both paths deliver
 * results on the main thread, overwrite the cached account and notify the listener. Call setType
 * and setSymbolId before subscribe, because the subscription uses the repository and symbol
 * current at that moment. unsubscribe drops the listener and disposes all pending work.
 */
package mob.exchange.tech.conn.domain.interactors.margin.leverage
import mob.exchange.tech.conn.domain.interactors.margin.leverage.ILeverageInteractor.Listener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.data.repository.margin.ISetAccountRepository
import mob.exchange.tech.conn.data.repository.trading.margin_pair.IMarginAccountRepository
import mob.exchange.tech.conn.ui.fragments.margin.transfer.MarginAccountType
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter

class LeverageInteractor(
    private val setMarginAccountRepository: ISetAccountRepository,
    private val setDerivativesAccountRepository: ISetAccountRepository,
    private val spotMarginAccountRepository: IMarginAccountRepository,
    private val derivativesMarginAccountRepository: IMarginAccountRepository
) : ILeverageInteractor {

    private var type: MarginAccountType = MarginAccountType.default()
    /**
     * Stays empty until setSymbolId is called, so changeLeverage(leverage) sends nothing until
     * then.
     */
    private var symbolId: String = ""

    /**
     * Resolved from type on every access, so after a type switch later calls reach the other
     * repository without rebuilding anything.
     */
    private val setAccountRepository: ISetAccountRepository
        get() = when (type) {
            MarginAccountType.Spot -> setMarginAccountRepository
            MarginAccountType.Derivatives -> setDerivativesAccountRepository
        }

    private val marginAccountRepository: IMarginAccountRepository
        get() = when (type) {
            MarginAccountType.Spot -> spotMarginAccountRepository
            MarginAccountType.Derivatives -> derivativesMarginAccountRepository
        }

    private val compositeDisposable = CompositeDisposable()
    private var listener: Listener? = null

    //actual margin account data
    private var marginAccount: Account? = null

    override fun setType(type: MarginAccountType) {
        this.type = type
        // re-normalize the current symbol for the new account type
        setSymbolId(symbolId)
    }

    /**
     * Spot symbols are stored without the perp marker and derivatives symbols with it, so the
     * stored value depends on type at call time.
     */
    override fun setSymbolId(symbolId: String) {
        this.symbolId = when (type) {
            MarginAccountType.Spot -> Formatter.removePerp(symbolId)
            MarginAccountType.Derivatives -> Formatter.addPerp(symbolId)
        }
    }

    override fun subscribe() {
        subscribeToMarginBalance()
    }

    /**
     * clear disposes the current work but leaves the CompositeDisposable reusable, so subscribe
     * may run again; the listener must be set again first.
     */
    override fun unsubscribe() {
        listener = null
        compositeDisposable.clear()
    }

    override fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun changeLeverage(leverage: Int) {
        changeLeverage(symbolId, leverage)
    }

    override fun changeLeverage(symbolId: String, leverage: Int) {
        // A blank symbol is ignored: no request is sent and the listener is not called.
        if (symbolId.isNotBlank()) {
            val disposable = setAccountRepository
                .updateAccount(symbolId, leverage = leverage.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A null value clears the cached account and passes null to the listener.
                    val account = it.value?.first

                    //update margin account
                    marginAccount = account
                    listener?.onMarginAccountUpdate(account)
                }, {
                    // Failures go only to ErrorWrapper; the listener hears nothing.
                    ErrorWrapper.onError(it)
                })
            compositeDisposable.add(disposable)
        }
    }

    private fun subscribeToMarginBalance() {
        // The stream is bound to the current repository and symbol; later setType or setSymbolId
        // calls do not retarget it.
        val disposable = marginAccountRepository.subscribeToMarginAccount(symbolId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                //update actual data
                marginAccount = it
                listener?.onMarginAccountUpdate(marginAccount = it)
            }) {
                ErrorWrapper.onError(it)
            }
        compositeDisposable.add(disposable)
    }
}
