/*
 * Holds the state of a buy/sell order form for one symbol (price, amount, total, percent of
 * balance and maker/taker fee rates) and pushes recomputed values to a BuySellListener. `setup`
 * loads the symbol from RXCache and derives rounding accuracies. `subscribe` then attaches the
 * listener and starts the balance, ticker and fee streams, whose first results seed the price and
 * a 25% amount. Every edit to price, amount, total or percent runs through
 * `notifyTotalAndFeeListeners`, which recomputes the total and fees. Subclasses supply the
 * balance, its subscription, the amount a balance buys, and optionally a leverage.
 */
package mob.exchange.tech.conn.domain.interactors.trading.buy_sell
import mob.exchange.tech.conn.domain.interactors.trading.buy_sell.IBuySellInteractor.BuySellListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.repository.trading.commission.ICommissionRepository
import mob.exchange.tech.conn.data.repository.trading.config.IConfigRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.isNetworkOffline

abstract class BuySellInteractor(
        private val tickerRepository: ISymbolTickerRepository,
        private val feeRepository: ICommissionRepository,
        private val configRepository: IConfigRepository,
        defaultSymbolId: String
) : IBuySellInteractor {

    /**
     * Starts as the constructor's `defaultSymbolId`; `setup` replaces it and `reset` blanks it.
     */
    protected var symbolId = defaultSymbolId
    protected var disposableBag = CompositeDisposable()
    protected var balanceDisposable: Disposable? = null
    protected var listener: BuySellListener? = null

    private var symbol: SymbolResponse? = null
    private var currentPrice: BigDecimal? = null
    protected val currentPriceValue: BigDecimal? get() = currentPrice
    /**
     * Stays true until the first ticker arrives; that first tick takes the market price even in
     * limit mode and applies 25%.
     */
    private var priceInInitState = true

    protected var currentAmount: BigDecimal? = null
    protected var currentTotal: BigDecimal? = null
    protected var currentMaker: BigDecimal? = null
    protected var currentTaker: BigDecimal? = null
    /**
     * Non-null only after `setPercent`. Manual amount or total edits clear it, while price and
     * order-type changes reapply it so the amount follows the new price.
     */
    protected var currentPercent: Int? = null

    protected var isBuyOperation: Boolean = false
    protected var isMarketType: Boolean = false
        private set

    protected var amountAccuracy = 0
        private set
    protected var totalAccuracy = 0
        private set

    /**
     * A null leverage sends `setPercent` down the non-leveraged branch, which calls
     * `calculateAmountForBalance`.
     */
    open fun getLeverage(): BigDecimal? = null

    override fun setup(symbolId: String, isBuyOperation: Boolean) {
        this.symbolId = symbolId
        this.isBuyOperation = isBuyOperation
        symbol = RXCache.getSymbol(symbolId)
        // Each increment is built from the double's string form, so 0.1 stays exactly 0.1 instead
        // of its binary expansion. A missing symbol falls back to 1.0.
        val quantityIncrement = BigDecimal((symbol?.quantityIncrement ?: 1.0).toString())
        val tickSize = BigDecimal((symbol?.tickSize ?: 1.0).toString())
        amountAccuracy = Formatter.getNumberAfterDot(quantityIncrement)
        // Total accuracy is taken from the product of the quantity increment and the tick size,
        // the smallest step a price times amount can move by.
        totalAccuracy = Formatter.getNumberAfterDot(quantityIncrement * tickSize)
    }

    /**
     * The balance subscription is restarted because the balance used depends on the side, and the
     * stored percent no longer applies to the new side.
     */
    override fun changeSide(isBuyOperation: Boolean) {
        this.isBuyOperation = isBuyOperation
        balanceDisposable?.dispose()
        subscribeToBalance()
        currentPercent = null
        listener?.onPercentChanged(null)
    }

    /**
     * Clears subscriptions and every field but keeps `listener`, so a later `setup` and
     * `subscribe` start from the initial state.
     */
    override fun reset() {
        disposableBag.clear()
        balanceDisposable?.dispose()
        symbolId = ""
        symbol = null
        currentPrice = null
        priceInInitState = true

        currentAmount = null
        currentTotal = null
        currentMaker = null
        currentTaker = null
        currentPercent = null

        isBuyOperation = false
        isMarketType = false

        amountAccuracy = 0
        totalAccuracy = 0
    }

    override fun getSymbol(): SymbolResponse? = symbol

    /**
     * The listener is assigned before the streams start, so their first emissions already reach
     * it.
     */
    override fun subscribe(listener: BuySellListener) {
        this.listener = listener
        subscribeToBalance()
        subscribeToTickers()
        subscribeToFees()
    }

    override fun unsubscribe() {
        listener = null
        disposableBag.clear()
        balanceDisposable?.dispose()
    }

    /**
     * Switching to market replaces the price with the current ticker price; switching to limit
     * keeps whatever price was last set.
     */
    override fun setMarketType(isMarket: Boolean) {
        isMarketType = isMarket
        if (isMarket) {
            handlePriceChanged(getMarketPrice().toBigDecimalOrNull())
        }
        currentPercent?.let {
            setPercent(it)
        }
        notifyTotalAndFeeListeners()
    }

    override fun setLimitPrice(price: String) {
        // In market mode the typed price is ignored because the ticker drives the price.
        if (isMarketType) return
        currentPrice = price.toBigDecimalOrNull()
        currentPercent?.let {
            setPercent(it)
        }
        notifyTotalAndFeeListeners()
    }

    override fun getCurrentPrice(): String {
        return currentPrice?.toNumberString() ?: ""
    }


    override fun setAmount(amount: String) {
        currentPercent = null
        listener?.onPercentChanged(null)
        // An unparsable string makes the amount null, which blanks the total and fee amounts.
        currentAmount = amount.toBigDecimalOrNull()
        notifyTotalAndFeeListeners()
    }

    override fun getAmount(): String {
        return currentAmount?.toNumberString() ?: ""
    }


    override fun setTotal(total: String) {
        currentPercent = null
        listener?.onPercentChanged(null)
        val totalValue = total.toBigDecimalOrNull() ?: BigDecimal.ZERO
        // With no price the divisor is 1, so the amount equals the total.
        val priceValue = currentPrice ?: BigDecimal.ONE
        // A zero price returns early, before the division, leaving the amount unchanged.
        if (priceValue.stripTrailingZeros() == BigDecimal.ZERO) return
        // Example: a total of 100 at price 30 with `amountAccuracy` 2 gives 3.333… truncated down
        // to 3.33.
        currentAmount = totalValue.divide(priceValue, MathContext.DECIMAL128).setScale(amountAccuracy, RoundingMode.DOWN)

        listener?.onAmountChanged(currentAmount?.toNumberString() ?: "")
        // Passing false skips echoing the total back to the field being edited, although
        // `currentTotal` is still recomputed from the rounded amount.
        notifyTotalAndFeeListeners(false)
    }

    override fun getTotal(): String {
        return currentTotal?.toNumberString() ?: ""
    }

    override fun setPercent(percent: Int) {
        val balance = getBalance()
        val leverage = getLeverage()
        val availableBalance = getBalance()
        val ask = if (isMarketType) {
            tickerRepository.getTicker(symbolId)?.ask
        } else {
            currentPrice?.toDouble()
        }
        val bid = if (isMarketType) {
            tickerRepository.getTicker(symbolId)?.bid
        } else {
            currentPrice?.toDouble()
        }
        val askPrice = ask ?: 0.0
        val bidPrice = bid ?: 0.0
        val cachedConfig = configRepository.getCachedConfig(symbolId)
        val taker = currentTaker?.toDouble()
        val forceCloseFee = cachedConfig?.forceCloseFee

        // All inputs must be present and both prices positive. With a leverage but a missing price
        // or fee, neither branch matches and the amount becomes null.
        currentAmount = if (availableBalance != null && leverage != null && askPrice > 0.0 && bidPrice > 0.0 &&
                taker != null && forceCloseFee != null) {
            // Largest amount the leveraged balance covers, including margin, taker and force-close fees
            val takerFee = (1f / leverage.toDouble()) + taker
            // Example: leverage 10, taker 0.001 and force-close fee 0.002 give `takerFee` 0.101
            // and `commissionFactor` 0.101 + 0.002 × 1.1 = 0.1032.
            val commissionFactor = takerFee + forceCloseFee * (1f / leverage.toDouble() + 1f)

            // In market mode a buy is priced 11% above the ask and a sell 1% above the bid.
            // Example: a balance of 1000, leverage 10, ask 50 and factor 0.1032 divide by about
            // 57.276, giving about 17.459.
            val priceMarketFactor = if (isMarketType) 1.11 else 1.0
            val priceForceFactor = if (isMarketType) 1.01 else 1.0
            var maxAmount = if (isBuyOperation) {
                availableBalance.divide(BigDecimal((leverage.toDouble() * askPrice * priceMarketFactor * commissionFactor).toString()), MathContext.DECIMAL128)
            } else {
                availableBalance.divide(BigDecimal((leverage.toDouble() * bidPrice * priceForceFactor * commissionFactor).toString()), MathContext.DECIMAL128)
            }
            // Subtracting the remainder trims the maximum down to a whole multiple of the quantity
            // increment, so 17.459 with increment 0.01 becomes 17.45.
            val remainder = maxAmount.remainder(BigDecimal((symbol?.quantityIncrement ?: 1.0).toString()))
            maxAmount = maxAmount.subtract(remainder)
            // The percent share is rounded up to `amountAccuracy`, so 25% of 17.45 (4.3625)
            // becomes 4.37 at accuracy 2.
            maxAmount.multiply(BigDecimal(percent / 100.0)).setScale(amountAccuracy, RoundingMode.UP)
        } else if (leverage == null && balance != null) {
            // Without leverage the chosen fraction of the balance is converted by the subclass and
            // rounded down.
            calculateAmountForBalance(balance.multiply(BigDecimal(percent / 100.0)))?.setScale(amountAccuracy, RoundingMode.DOWN)
        } else {
            null
        }

        listener?.onAmountChanged(currentAmount?.toNumberString() ?: "")
        notifyTotalAndFeeListeners()
        // The percent is stored only after the amount and totals are pushed, and it is then
        // reported so the UI shows the chosen value.
        currentPercent = percent
        listener?.onPercentChanged(percent)
    }


    override fun getPercent(): Int? {
        return currentPercent
    }

    override fun getMarketPrice(): String {
        val lastTicker = tickerRepository.getTicker(symbolId)
        var price = lastTicker?.ask
        val bid = lastTicker?.bid
        val last = lastTicker?.last
        // A buy prefers the ask and a sell prefers the bid, the side each fills against, and both
        // fall back to the last trade price when their side is missing. An empty string means no
        // ticker is available.
        if (!isBuyOperation) {
            if (bid != null) {
                price = bid
            } else {
                price = last
            }
        } else if (price == null) {
            price = last
        }
        return price?.toString() ?: ""
    }

    private fun calculateTakerFee(total: BigDecimal?): Fee {
        return calculateFee(currentTaker, total)
    }

    private fun calculateMakerFee(total: BigDecimal?): Fee? {
        // Market orders report no maker fee, so callers skip the maker callback when this returns
        // null.
        if (isMarketType) return null
        return calculateFee(currentMaker, total)
    }

    /**
     * Example: a rate of 0.001 on a total of 4000 gives percent "0.1" and amount "4". A missing
     * rate gives two empty strings.
     */
    private fun calculateFee(feePercent: BigDecimal?, total: BigDecimal?): Fee {
        return if (feePercent != null) {
            val percent = feePercent.multiply(BigDecimal(100)).toNumberString()
            val amount = total?.let {
                feePercent.multiply(it).toNumberString()
            } ?: ""
            Fee(percent = percent, amount = amount)
        } else {
            Fee(percent = "", amount = "")
        }
    }

    private fun calculateTotal(price: BigDecimal, amount: BigDecimal): BigDecimal {
        // Example: price 25.5 × amount 0.3 = 7.65, truncated to `totalAccuracy` digits.
        return (price * amount).setScale(totalAccuracy, RoundingMode.DOWN)
    }

    private fun notifyTotalAndFeeListeners(withTotal: Boolean = true) {
        // When price or amount is missing, the total is cleared but the fee percentages are still
        // sent, with empty amounts.
        if (currentPrice != null && currentAmount != null) {
            currentTotal = calculateTotal(currentPrice!!, currentAmount!!)
            if (withTotal) {
                listener?.onTotalChanged(currentTotal?.toNumberString() ?: "")
            }
            val takerValues = calculateTakerFee(currentTotal)
            listener?.onTakerFeeChange(takerValues.percent, takerValues.amount)

            val makerValues = calculateMakerFee(currentTotal)
            if (makerValues != null) {
                listener?.onMakerFeeChanged(makerValues.percent, makerValues.amount)
            }
        } else {
            currentTotal = null
            if (withTotal) {
                listener?.onTotalChanged("")
            }
            val takerValues = calculateTakerFee(currentTotal)
            listener?.onTakerFeeChange(takerValues.percent, "")

            val makerValues = calculateMakerFee(currentTotal)
            if (makerValues != null) {
                listener?.onMakerFeeChanged(makerValues.percent, "")
            }
        }
    }

    private fun subscribeToFees() {
        disposableBag.add(feeRepository.getTradingCommission(symbolId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commission ->
                    currentTaker = commission.takeLiquidityRate.toBigDecimalOrNull()
                    currentMaker = commission.provideLiquidityRate.toBigDecimalOrNull()

                    // Once rates arrive, an empty amount is seeded with 25%; the leveraged branch
                    // of `setPercent` needs the taker rate.
                    if (currentAmount == null) {
                        setPercent(25)
                    }

                    // The total is rebuilt from price and amount here rather than read from
                    // `currentTotal`.
                    val takerValues = calculateTakerFee(currentPrice?.let { price -> currentAmount?.let { currentAmount -> calculateTotal(price, currentAmount) } })
                    listener?.onTakerFeeChange(takerValues.percent, takerValues.amount)

                    val makerValues = calculateMakerFee(currentPrice?.let { price -> currentAmount?.let { currentAmount -> calculateTotal(price, currentAmount) } })
                    if (makerValues != null) {
                        listener?.onMakerFeeChanged(makerValues.percent, makerValues.amount)
                    }
                }, {
                    // Errors that `isNetworkOffline` accepts are dropped without notifying the
                    // listener.
                    if (isNetworkOffline(it)) return@subscribe
                    listener?.onError(it)
                }))
    }

    private fun handlePriceChanged(marketPrice: BigDecimal?) {
        currentPrice = marketPrice
        listener?.onPriceChanged(marketPrice?.stripTrailingZeros()?.toPlainString() ?: "")
    }

    private fun subscribeToTickers() {
        disposableBag.add(tickerRepository.subscribeToTicker(symbolId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Pushes the current total and fees as soon as the ticker stream is
                    // subscribed, before any tick.
                    notifyTotalAndFeeListeners()
                }
                .subscribe({
                    // After the first tick, limit mode ignores tickers so a typed price is not
                    // overwritten.
                    if (isMarketType || priceInInitState) {
                        handlePriceChanged(getMarketPrice().toBigDecimalOrNull())

                        if (priceInInitState) {
                            setPercent(25)
                        } else {
                            notifyTotalAndFeeListeners()
                        }

                        priceInInitState = false
                    }
                }, {
                    listener?.onError(it)
                }))
    }

    /**
     * Example: 1.500 becomes "1.5" and 1E+2 becomes "100", with no exponent notation.
     */
    private fun BigDecimal.toNumberString(): String {
        return "${this.stripTrailingZeros().toPlainString()}"
    }

    /**
     * Subclasses turn a balance share into an amount; null leaves the amount empty.
     */
    abstract fun calculateAmountForBalance(balance: BigDecimal): BigDecimal?

    abstract fun subscribeToBalance()

    /**
     * Read twice by `setPercent`; a null balance leaves the amount null.
     */
    abstract fun getBalance(): BigDecimal?

    protected data class Fee(val percent: String, val amount: String)
}
