/*
 * Closes margin positions and estimates what closing one would yield. closePosition sends a close
 * request for the position's symbol and tells the listener of success or failure, passing back the
 * same position. getCloseValues fetches a futures or spot fee, then combines it with the current
 * ticker and the position's entry price, size and realized PnL. All subscriptions share one
 * CompositeDisposable, so several requests may run at once and unsubscribe cancels them together.
 */
package mob.exchange.tech.conn.domain.interactors.trading.position

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.math.BigDecimal
import java.math.RoundingMode

import mob.exchange.tech.conn.data.network.sockets.dto.response.fee.Fee
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.data.repository.reports.order.IFeeRepository
import mob.exchange.tech.conn.data.repository.reports.position.IPositionsRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter

class ClosePositionInteractor(
    private val tickerRepository: ISymbolTickerRepository,
    private val feeRepository: IFeeRepository,
    private val positionsRepository: IPositionsRepository
) : IClosePositionInteractor {

    private var listener: IClosePositionInteractor.Listener? = null
    private val compositeDisposable = CompositeDisposable()

    override fun subscribe(listener: IClosePositionInteractor.Listener) {
        this.listener = listener
    }

    override fun unsubscribe() {
        this.listener = null
        // clear, unlike dispose, leaves the container usable, so requests made after a later
        // subscribe are still tracked.
        compositeDisposable.clear()
    }

    override fun closePosition(
        position: MarginPositionFull,
    ) {
        val disposable = positionsRepository.closePosition(position.symbol)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Value and error are checked separately, so a result holding both fires both
                // callbacks, and one holding neither fires none.
                if (it?.value != null) {
                    listener?.onClosePosition(position)
                }
                if (it?.error?.throwable != null) {
                    listener?.onClosePositionError(it.error.throwable!!, position)
                }
            }, { error -> listener?.onClosePositionError(error, position) })
        compositeDisposable.add(disposable)
    }

    override fun getCloseValues(
        position: MarginPositionFull,
        onSuccess: (pair: Pair<String, String>) -> Unit
    ) {
        // Symbols that Formatter.isPerp accepts use the futures fee, and all others use the spot
        // fee. A fee failure goes to ErrorWrapper rather than the listener, and onSuccess is then
        // never called.
        val disposable = if (Formatter.isPerp(position.symbol)) {
            feeRepository.getFuturesFee(position.symbol)
        } else {
            feeRepository.getSpotFee(position.symbol)
        }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ feeValue ->
                val ticker: Ticker? = tickerRepository.getTicker(position.symbol)
                val closePrice: Double = getClosePrice(position = position, ticker = ticker)
                val closeValue: BigDecimal =
                    calculateClosePnl(position = position, ticker = ticker, fee = feeValue)
                // The first string is the close price and the second is the close value rounded to
                // 8 decimals.
                onSuccess.invoke(closePrice.toString() to closeValue.toString())
            }, { ErrorWrapper.onError(it) })
        compositeDisposable.add(disposable)
    }

    /** Calculate close value:
     *      Close Value = whole part of Realized PnL + Cost
     * For LONG:
     *      Cost = Size * (Price * (1 - Taker Fee) - Entry Price)
     * For SHORT:
     *      Cost = Size * (Price * (1 + Taker Fee) - Entry Price)
     * */
    private fun calculateClosePnl(
        position: MarginPositionFull,
        ticker: Ticker?,
        fee: Fee?
    ): BigDecimal {
        // Missing or unparseable fee, PnL, size or entry price each count as zero, so they
        // silently shrink the result rather than failing.
        val takerFee: BigDecimal =
            fee?.takeRate?.toBigDecimalOrNull() ?: BigDecimal.ZERO // Taker Fee
        val realizedPnl: BigDecimal =
            position.pnl?.toBigDecimalOrNull() ?: BigDecimal.ZERO // Realized PnL
        // Built from the Double's text form so the BigDecimal holds, for example, 0.1 rather than
        // the exact binary expansion of that double.
        val closePrice = BigDecimal(getClosePrice(position = position, ticker = ticker).toString())
        val positionSize: BigDecimal =
            position.quantity.toBigDecimalOrNull() ?: BigDecimal.ZERO // Position size i.e. Quantity
        val averagePriceToBigDecimal: BigDecimal =
            position.priceEntry.toBigDecimalOrNull() ?: BigDecimal.ZERO

        // LONG example: size 2, close 100, fee 0.001 and entry 90 give (0.999*100 - 90)*2 = 19.8.
        // SHORT with the same numbers uses 1.001 and gives (100.1 - 90)*2 = 20.2.
        val cost = if (position.positionType == MarginPositionFull.PositionType.LONG) {
            val s1 = BigDecimal.ONE - takerFee
            val stepA = s1 * closePrice
            val stepB = stepA - averagePriceToBigDecimal
            positionSize * stepB
        } else {
            val s1 = BigDecimal.ONE + takerFee
            val stepA = s1 * closePrice
            val stepB = stepA - averagePriceToBigDecimal
            positionSize * stepB
        }

        val wholePartRPnL = realizedPnl.toBigInteger() // to keep sign
        val closeValue = BigDecimal(wholePartRPnL) + cost
        return closeValue.setScale(8, RoundingMode.HALF_UP)
    }

    /**
     * LONG closes at the bid and other position types at the ask, each falling back to last; with
     * no ticker the price is 0.0. getCloseValues calls this once directly and again through
     * calculateClosePnl, passing the same ticker both times.
     */
    private fun getClosePrice(position: MarginPositionFull, ticker: Ticker?): Double {
        return ticker?.let {
            if (position.positionType == MarginPositionFull.PositionType.LONG) {
                ticker.bid ?: ticker.last
            } else {
                ticker.ask ?: ticker.last
            }
        } ?: 0.0
    }
}
