/*
 * Contract for a buy/sell order form. Setup picks a symbol and side, subscribe attaches a listener
 * that receives price, amount, total, balance, percent and fee values as strings, and the getters
 * and setters read or change those values.
 */
package mob.exchange.tech.conn.domain.interactors.trading.buy_sell

import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse

interface IBuySellInteractor {

    interface BuySellListener {
        fun onPriceChanged(price: String)

        fun onAmountChanged(amount: String)

        fun onTotalChanged(total: String)

        fun onBalanceChanged(balance: String)

        fun onPercentChanged(percent: Int?)

        fun onMakerFeeChanged(percent: String, fee: String)

        fun onTakerFeeChange(percent: String, fee: String)

        fun onError(error: Throwable)
    }

    fun setup(symbolId: String, isBuyOperation: Boolean)

    fun setMarketType(isMarket: Boolean)

    fun setLimitPrice(price: String)

    fun subscribe(listener: BuySellListener)

    fun unsubscribe()

    fun reset()

    fun changeSide(isBuyOperation: Boolean)

    /**
     * The margin variant always returns true here, and the spot variant returns true only when
     * buying.
     */
    fun balanceInQuoteCurrency(): Boolean

    fun getSymbol(): SymbolResponse?

    fun getMarketPrice(): String

    fun getCurrentPrice(): String

    fun getAmount(): String
    fun setAmount(amount: String)

    fun getTotal(): String
    fun setTotal(total: String)

    fun getPercent(): Int?

    fun setPercent(percent: Int)
}
