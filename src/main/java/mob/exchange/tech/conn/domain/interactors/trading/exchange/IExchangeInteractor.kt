/*
 * Declares the contract for the one-symbol trading interactor and the callbacks its listener
 * receives. Callers set the symbol and listener, start spot or derivatives listening, and stop
 * when done.
 */
package mob.exchange.tech.conn.domain.interactors.trading.exchange

import io.reactivex.Single
import mob.exchange.tech.conn.data.network.rest.dto.ConfigsResponse
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.domain.models.margin.MarginPair

interface IExchangeInteractor {

    fun setSymbol(symbolId: String)

    fun getSymbol(): SymbolResponse?

    fun getSymbol(symbolId: String): SymbolResponse?

    fun getQuoteDepositAvailability(): Boolean

    fun setListener(listener: ExchangeListener?)

    fun startListeningDerivatives()

    fun startListeningSpot()

    fun stopListening()

    fun getFuturesConfig(): Single<ConfigsResponse>

    fun symbolIsFavorite(): Boolean

    fun changeFavorite(isFavorite: Boolean)

    interface ExchangeListener {

        fun onPriceChanged(currentPrice: Double, priceChanging: Double)

        fun onTick(ticker: Ticker)

        // Sent only while derivatives listening is active.
        fun onDerivativesBalanceUpdate(balance: Double)

        // Sent only while spot listening is active.
        fun onTradingBalanceUpdate(balance: Double)

        fun onMarginPairUpdate(marginPair: MarginPair)

        fun onError(error: Throwable)

        // isOpen tells whether the current symbol has an open position.
        fun onPositionOpened(isOpen: Boolean)
    }
}
