/*
 * Builds lists of margin pairs from repository symbol maps and live account maps and delivers them
 * to a listener on the main thread. Each subscribe method replaces the listener and clears earlier
 * subscriptions, so only one stream feeds it. It then starts a spot, futures or combined stream.
 * On every emission, getMarginPairs joins symbols with accounts to get the balance and leverage.
 * Errors carried inside results and stream failures both reach onUpdateError. unsubscribe drops
 * the listener and disposes the stream.
 */
package mob.exchange.tech.conn.domain.interactors.margin.select
import mob.exchange.tech.conn.domain.interactors.margin.select.IMarginPairsInteractor.Listener

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.math.BigDecimal

import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.data.repository.currency.select_margin.IMarginSymbolsRepository
import mob.exchange.tech.conn.domain.models.margin.MarginPair

class MarginPairsInteractor(
    private val repository: IMarginSymbolsRepository
) : IMarginPairsInteractor {

    /**
     * Public and mutable; each subscribe call overwrites it, so only the latest caller receives
     * updates.
     */
    var listener: Listener? = null
    private val compositeDisposable = CompositeDisposable()

    override fun subscribeToSpotMargin(listener: Listener) {
        this.listener = listener
        // Disposes the stream started by an earlier subscribe call, so two streams never feed the
        // same listener.
        compositeDisposable.clear()
        subscribeToSpotMarginPairs()
    }

    override fun subscribeToFuturesMargin(listener: Listener) {
        this.listener = listener
        compositeDisposable.clear()
        subscribeToFuturesMarginPairs()
    }

    override fun subscribeToAllMargin(listener: Listener) {
        this.listener = listener
        compositeDisposable.clear()
        subscribeToAllMarginPairs()
    }

    override fun unsubscribe() {
        listener = null
        compositeDisposable.clear()
    }

    private fun subscribeToAllMarginPairs() {
        compositeDisposable.add(
            Observable.combineLatest(
                repository.subscribeToMarginAccounts(),
                repository.subscribeToFuturesAccounts(),
                { marginAccounts, futuresAccounts -> (marginAccounts to futuresAccounts) }
            ).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val marginAccountsResult = it.first.value
                    val futuresAccountsResult = it.second.value

                    // If both results carry an error, the spot error is reported.
                    val error = it.first.error ?: it.second.error

                    //update list
                    if (marginAccountsResult != null && futuresAccountsResult != null) {
                        // Symbol maps are read again at each emission, so the list always reflects
                        // the repository's current symbols.
                        val symbols = repository.getSymbols()
                        val futuresSymbols = repository.getFuturesSymbols()
                        val pairs =
                            (getMarginPairs(futuresSymbols, futuresAccountsResult) +
                                    getMarginPairs(symbols, marginAccountsResult))
                                .sortedWith(
                                    kotlin.Comparator { item1, item2 ->
                                        (item2.marginBalance.toDouble() > 0)
                                            .compareTo(item1.marginBalance.toDouble() > 0)
                                    }
                                )
                        listener?.onMarginPairsUpdate(pairs)
                    }
                    // Sent even when a list was delivered in the same emission.
                    error?.throwable?.let { listener?.onUpdateError(it) }
                }, {
                    // A stream failure ends the combined stream; updates resume only after another
                    // subscribe call.
                    listener?.onUpdateError(it)
                })
        )
    }

    private fun subscribeToSpotMarginPairs() {
        compositeDisposable.add(
            repository
                .subscribeToMarginAccounts()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val result = it.value

                    //update list
                    if (result != null) {
                        val symbols = repository.getSymbols()
                        val pairs = getMarginPairs(symbols, result)
                        listener?.onMarginPairsUpdate(pairs)
                    }
                    // A result may carry both a value and an error; both are forwarded.
                    it.error?.throwable?.let { error ->
                        listener?.onUpdateError(error)
                    }
                }, {
                    listener?.onUpdateError(it)
                })
        )
    }

    /**
     * Mirrors the spot stream, but uses futures accounts and futures symbols.
     */
    private fun subscribeToFuturesMarginPairs() {
        compositeDisposable.add(
            repository
                .subscribeToFuturesAccounts()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val result = it.value

                    //update list
                    if (result != null) {
                        val futuresSymbols = repository.getFuturesSymbols()
                        val pairs = getMarginPairs(futuresSymbols, result)
                        listener?.onMarginPairsUpdate(pairs)
                    }
                    it.error?.throwable?.let { error ->
                        listener?.onUpdateError(error)
                    }
                }, {
                    listener?.onUpdateError(it)
                })
        )
    }

    /**
     * Returns one pair per symbol. Accounts with no matching symbol are dropped, and symbols with
     * no account get balance 0 and an empty leverage.
     */
    private fun getMarginPairs(
        symbols: Map<String, SymbolResponse>,
        accounts: Map<String, Account>
    ): List<MarginPair> {
        return symbols
            .map { (symbolId, symbol) ->
                val balance = accounts[symbolId]?.marginBalance ?: "0.0"
                // Turns "12.5000" into "12.5" and "0.0" into "0" without scientific notation. A
                // non-numeric balance throws NumberFormatException.
                val value = BigDecimal(balance).stripTrailingZeros().toPlainString()
                val fullLeverage = accounts[symbolId]?.leverage ?: ""
                // Keeps only the integer part: "10.00" becomes "10", and "5" stays "5" because
                // without a dot the whole string is returned.
                val leverage = fullLeverage.substringBefore(".", fullLeverage)

                MarginPair(
                    symbol = symbolId,
                    baseCurrency = symbol.baseCurrencyName,
                    quoteCurrency = symbol.quoteCurrencyName,
                    marginBalance = value,
                    leverage = leverage
                )
            }
            .sortedByDescending {
                // Orders pairs by numeric balance, largest first.
                BigDecimal(it.marginBalance)
            }
    }
}
