/*
 * Computes and pushes the state of a screen that moves funds into or out of a margin account for
 * one symbol, on the spot or derivatives side. subscribe stores the listener, the direction and
 * the symbol, and reads the currencies for that symbol. It then combines live margin account,
 * balance, config, ticker and fee streams. Each emission goes through updateState, which works out
 * buying power, risk and liquidation price before and after the entered amount and sends a
 * TransferMarginState. setAmount recomputes from cached data, and transfer validates a state and
 * sends the new margin balance and leverage. The type field chooses which repository of each pair
 * is used, so subscribe must run before the other calls.
 */
package mob.exchange.tech.conn.domain.interactors.margin.trasnfer
import mob.exchange.tech.conn.domain.interactors.margin.trasnfer.ITransferMarginInteractor.Listener

import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.math.RoundingMode

import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.network.rest.dto.ConfigResponse
import mob.exchange.tech.conn.data.network.rest.dto.FeeResponse
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.data.repository.margin.ISetAccountRepository
import mob.exchange.tech.conn.data.repository.symbol.ISymbolRepository
import mob.exchange.tech.conn.data.repository.trading.balance.IBalanceRepository
import mob.exchange.tech.conn.data.repository.trading.commission.ICommissionRepository
import mob.exchange.tech.conn.data.repository.trading.config.IConfigRepository
import mob.exchange.tech.conn.data.repository.trading.margin_pair.IMarginAccountRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.domain.interactors.reports.position.RiskInteractor
import mob.exchange.tech.conn.domain.models.margin.MarginBalance
import mob.exchange.tech.conn.ui.fragments.margin.transfer.MarginAccountType
import mob.exchange.tech.conn.ui.fragments.margin.transfer.TransferMarginState
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter

class TransferMarginInteractor(
    private val setMarginAccountRepository: ISetAccountRepository,
    private val setDerivativesAccountRepository: ISetAccountRepository,
    private val spotBalanceRepository: IBalanceRepository<BalanceResponse>,
    private val derivativesBalanceRepository: IBalanceRepository<BalanceResponse>,
    private val spotMarginAccountRepository: IMarginAccountRepository,
    private val derivativesMarginAccountRepository: IMarginAccountRepository,
    private val symbolRepository: ISymbolRepository,
    private val configRepository: IConfigRepository,
    private val tickerRepository: ISymbolTickerRepository,
    private val commissionRepository: ICommissionRepository,
    private val riskInteractor: RiskInteractor
) : ITransferMarginInteractor {

    /**
     * True means the amount is added to the margin balance, and false means it is taken out;
     * getRisk, getBuyingPower, getLiqPrice and transfer all branch on it.
     */
    private var isPlus: Boolean = false

    private var listener: Listener? = null
    private var marginBalanceDisposable: Disposable? = null
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * The currency and symbol fields are filled by subscribe and read by every later computation;
     * the quote currency id keys all balance lookups.
     */
    private var baseCurrency: String = ""
    private var baseCurrencyId: String = ""
    private var quoteCurrency: String = ""
    private var quoteCurrencyId: String = ""
    /**
     * Raw text of the entered amount; every calculation parses it and treats an unparseable value
     * as zero, and a successful transfer resets it.
     */
    private var currentAmount: String = ""
    private var symbol: String = ""
    /**
     * Holds the default until subscribe sets it; the three getters below switch on it, so a new
     * account type needs a branch in each.
     */
    private var type: MarginAccountType = MarginAccountType.default()

    private fun getBalanceRepository(): IBalanceRepository<BalanceResponse> {
        return when (type) {
            MarginAccountType.Spot -> spotBalanceRepository
            MarginAccountType.Derivatives -> derivativesBalanceRepository
        }
    }

    private fun getMarginAccountRepository(): IMarginAccountRepository {
        return when (type) {
            MarginAccountType.Spot -> spotMarginAccountRepository
            MarginAccountType.Derivatives -> derivativesMarginAccountRepository
        }
    }

    private fun getSetAccountRepository(): ISetAccountRepository {
        return when (type) {
            MarginAccountType.Spot -> setMarginAccountRepository
            MarginAccountType.Derivatives -> setDerivativesAccountRepository
        }
    }

    /**
     * A symbol the repository doesn't know leaves the currency fields with their previous values.
     */
    override fun subscribe(
        listener: Listener,
        symbol: String,
        isPlus: Boolean,
        type: MarginAccountType
    ) {
        this.listener = listener
        this.isPlus = isPlus
        // The derivatives symbol is rewritten with Formatter.addPerp, and that form is stored and
        // used for every later repository call.
        val newSymbol = when (type) {
            MarginAccountType.Spot -> symbol
            MarginAccountType.Derivatives -> Formatter.addPerp(symbol)
        }
        this.symbol = newSymbol
        this.type = type
        symbolRepository.getSymbol(newSymbol)?.let {
            baseCurrency = it.baseCurrencyName
            baseCurrencyId = it.baseCurrencyId ?: ""
            quoteCurrency = it.quoteCurrencyName
            quoteCurrencyId = it.quoteCurrencyId ?: ""
        }
        subscribeToMarginBalance()
    }

    /**
     * clear() cancels in-flight transfer requests but leaves the container usable, so a later
     * subscribe can add to it again.
     */
    override fun unsubscribe() {
        listener = null
        compositeDisposable.clear()
        marginBalanceDisposable?.dispose()
        marginBalanceDisposable = null
    }

    /**
     * The amount is stored even when no cached balance exists; a state is only pushed when one
     * does, with a bare Account carrying just the symbol if no margin account is cached.
     */
    override fun setAmount(amount: String) {
        currentAmount = amount
        val balance = getBalanceRepository().getBalance(quoteCurrencyId)
        if (balance != null) {
            currentAmount = amount
            val account: Account = getMarginAccountRepository().getMarginAccount(symbol)
                ?: Account(symbol = symbol)
            updateState(
                account = account,
                balance = balance,
                configRepository.getCachedConfig(symbol),
                tickerRepository.getTicker(symbol),
                commissionRepository.getCachedTradingCommission(symbol),
            )
        }
    }

    /**
     * Leverage falls back from the account value to the config's maxInitialLeverage; an account
     * leverage of "2.7" parses to 2.7 and truncates to 2. A margin balance that can't be parsed
     * ends the call with no callback.
     */
    override fun transfer(state: TransferMarginState) {
        val amount = BigDecimal(state.balance)
        val leverage =
            state.marginBalance?.leverage?.toDoubleOrNull()?.toInt() ?: 0
        val maxLeverage = state.config?.maxInitialLeverage?.toInt() ?: 0
        val targetLeverage = if (leverage > 0) leverage else maxLeverage
        val previousBalance: BigDecimal =
            state.marginBalance?.marginBalance?.toBigDecimalOrNull()
                ?: return
        val previousAvailable =
            state.marginBalance?.available?.toBigDecimalOrNull()
        // An empty or unparseable amount becomes zero and is then rejected as invalid below.
        val transferAmount = if (state.amountToTransfer.isNotEmpty())
            state.amountToTransfer.toBigDecimalOrNull() ?: BigDecimal.ZERO
        else BigDecimal.ZERO
        // Проверка что не переводим больше чем есть на аккаунте
        val isBalanceError = if (isPlus) {
            transferAmount > amount
        } else {
            previousAvailable != null && transferAmount > previousAvailable
        }


        // Zero or excess amounts only push the state back with isAmountNotValid set, and no
        // request is sent.
        if (transferAmount == BigDecimal.ZERO || isBalanceError) {
            listener?.onStateUpdate(state.copy(isAmountNotValid = true))
            return
        }

        // With no account leverage and no config maximum, the call ends here without any listener
        // callback.
        if (targetLeverage <= 0) return
        // For example, a previous margin balance of 100 with 25 entered becomes 125 when adding
        // and 75 when withdrawing; the request sends this absolute value, not the difference.
        val newMarginBalance: BigDecimal = if (isPlus) {
            previousBalance.add(transferAmount)
        } else {
            previousBalance.minus(transferAmount)
        }
        transfer(
            symbol = symbol,
            newLeverage = targetLeverage.toString(),
            newMarginBalance = newMarginBalance
        )
    }

    /**
     * Sends the new margin balance and leverage through the repository for the current type, then
     * reports the outcome on the main thread.
     */
    private fun transfer(
        symbol: String,
        newLeverage: String,
        newMarginBalance: BigDecimal
    ) {
        val transferDisposable: Disposable = getSetAccountRepository().updateAccount(
            symbolId = symbol,
            leverage = newLeverage,
            marginBalance = newMarginBalance.toPlainString()
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { dataState ->
                    val account = dataState.value?.first
                    // Success needs both parts of the returned pair; config, ticker and fee come
                    // from the caches instead of the live stream.
                    val balance = dataState.value?.second
                    val config: ConfigResponse? = configRepository.getCachedConfig(symbol)
                    val ticker: Ticker? = tickerRepository.getTicker(symbol)
                    val fee = commissionRepository.getCachedTradingCommission(symbol)
                    if (account != null && balance != null) {
                        updateState(
                            account = account,
                            balance = balance,
                            config = config,
                            ticker = ticker,
                            fee = fee
                        )
                        // The amount is cleared after updateState has already sent a state
                        // carrying it, so the next emission shows an empty field.
                        currentAmount = ""
                        listener?.onTransferSuccess()

                        // The live stream is rebuilt after a successful transfer;
                        // subscribeToMarginBalance disposes the old one first.
                        subscribeToMarginBalance()
                        return@subscribe
                    }
                    // A missing account or balance counts as a failure; the error's throwable is
                    // reported, or else the error body serialised to JSON with Gson.
                    dataState.error?.let {
                        ErrorWrapper.onError(
                            it.throwable ?: Throwable(Gson().toJson(it.error))
                        )
                    }
                    listener?.onTransferError()
                },
                {
                    ErrorWrapper.onError(it)
                    listener?.onTransferError()
                }
            )
        // Kept in the composite so that unsubscribe cancels a request that is still running.
        compositeDisposable.add(transferDisposable)
    }

    /**
     * combineLatest emits only after each of its five sources has emitted once, then on any
     * change. Config and fee are single results turned into observables, so they stay fixed for
     * the life of this stream.
     */
    private fun subscribeToMarginBalance() {
        marginBalanceDisposable?.dispose()
        val marginAccount = getMarginAccountRepository().subscribeToMarginAccount(symbol)
        val balanceObservable = getBalanceRepository().getBalanceObservable(quoteCurrencyId)
        val cachedBalance = getBalanceRepository().getBalance(quoteCurrencyId)
        // Starting with the cached balance, or a BalanceResponse built from the quote currency id,
        // lets the combined stream emit before the first live balance update arrives.
        val balance = balanceObservable.startWith(cachedBalance ?: BalanceResponse(quoteCurrencyId))
        val config = configRepository.getConfig(symbol).toObservable()
        val ticker = tickerRepository.subscribeToTicker(symbol, 0)
        val fee = commissionRepository.getTradingCommission(symbol).toObservable()
        marginBalanceDisposable = Observable.combineLatest(
            marginAccount, balance, config, ticker, fee
        ) { vMarginAccount, vBalance, vConfig, vTicker, vFee ->
            Result(
                account = vMarginAccount,
                balance = vBalance,
                ticker = vTicker,
                fee = vFee,
                config = vConfig
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    updateState(
                        account = it.account,
                        balance = it.balance,
                        config = it.config,
                        ticker = it.ticker,
                        fee = it.fee
                    )
                },
                {
                    // An error from any source is reported and ends the stream. Nothing restarts
                    // it until a successful transfer or a new subscribe.
                    ErrorWrapper.onError(it)
                }
            )
    }

    /**
     * Every path that shows data ends here, so the listener always gets values computed for the
     * latest stored amount, direction and symbol.
     */
    private fun updateState(
        account: Account,
        balance: BalanceResponse,
        config: ConfigResponse?,
        ticker: Ticker?,
        fee: FeeResponse?
    ) {
        val marginBalance = toMarginBalance(account)
        val (initialBuyingPower, resultingBuyingPower) = getBuyingPower(marginBalance)
        val (currentRisk, resultingRisk) = getRisk(account, config, ticker, fee)
        // The current liquidation price is shown as the account reports it, or "0.0" without a
        // position.
        val displayLiquidationPriceStr = account.position?.priceLiquidation ?: "0.0"
        // With an unknown symbol, the projected price is "0.0" and the breach flag is null.
        val (isBreach, resultingLiquidationPriceStr) = symbolRepository.getSymbol(symbol)?.let {
            getLiqPrice(account, it)
        } ?: Pair(null, "0.0")
        // Risk is cut to whole numbers toward zero, so 37.9 shows as "37".
        val currentRiskStr = currentRisk.setScale(0, RoundingMode.DOWN).toPlainString()
        val resultingRiskStr = resultingRisk.setScale(0, RoundingMode.DOWN).toPlainString()

        listener?.onStateUpdate(
            TransferMarginState(
                baseCurrency = baseCurrency,
                quoteCurrency = Formatter.removePerp(quoteCurrency),
                balance = balance.available ?: "0.0",
                marginBalance = marginBalance,
                config = config,
                currentPower = initialBuyingPower,
                amountToTransfer = currentAmount,
                expectedPower = resultingBuyingPower,
                currentLiqPrice = displayLiquidationPriceStr,
                expectedLiqPrice = resultingLiquidationPriceStr,
                liqPriceIncrease = isBreach,
                currentRisk = currentRiskStr,
                expectedRisk = resultingRiskStr,
                riskIncrease = if (currentRisk == resultingRisk) null else currentRisk < resultingRisk,
            )
        )
    }

    /**
     * Asks riskInteractor twice with the same position, leverage, prices and fees, once with the
     * account's margin balance and once with that balance shifted by the entered amount. Missing
     * ask or bid become 0.0, and without a position, ticker or fee both values are zero.
     */
    private fun getRisk(
        account: Account,
        config: ConfigResponse?,
        ticker: Ticker?,
        fee: FeeResponse?
    ): Pair<BigDecimal, BigDecimal> {
        val position = account.position
        val current = currentAmount.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val initialMarginBalance = account.marginBalance?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val newMarginBalance = if (isPlus) {
            initialMarginBalance.plus(current)
        } else {
            initialMarginBalance.minus(current)
        }
        if (position != null && ticker != null && fee != null) {
            val currentRisk = riskInteractor.getRisk(
                config = config,
                position = position,
                accountLeverage = account.leverage,
                balance = account.marginBalance,
                ask = ticker.ask ?: 0.0,
                bid = ticker.bid ?: 0.0,
                takerFee = fee.takeLiquidityRate,
                makerFee = fee.provideLiquidityRate
            )
            val resultingRisk = riskInteractor.getRisk(
                config = config,
                position = position,
                accountLeverage = account.leverage,
                balance = newMarginBalance.toPlainString(),
                ask = ticker.ask ?: 0.0,
                bid = ticker.bid ?: 0.0,
                takerFee = fee.takeLiquidityRate,
                makerFee = fee.provideLiquidityRate
            )
            return Pair(currentRisk, resultingRisk)
        } else {
            return Pair(BigDecimal.ZERO, BigDecimal.ZERO)
        }
    }

    /**
     * Projects buying power after the transfer by moving the entered amount times leverage. For
     * example, a buying power of 100 with 10 entered at leverage 5 gives 150 when adding and 50
     * when withdrawing. Entering 30 to withdraw gives -50, which is floored at 0.
     * stripTrailingZeros with toPlainString turns 50.0000 into "50".
     */
    private fun getBuyingPower(balance: MarginBalance): Pair<String, String> {
        val buyingPower = BigDecimal(balance.buyingPower)
                .setScale(4, RoundingMode.HALF_UP)
        // переводим маржу в позицию
        val currentAmountBigDecimal = currentAmount.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val amountToPosition =
            currentAmountBigDecimal.multiply(BigDecimal(balance.leverage))
        var resultingBuyingPower = if (isPlus) buyingPower.plus(
            amountToPosition
        )
        else buyingPower.minus(
            amountToPosition
        )
        if (resultingBuyingPower < BigDecimal.ZERO) {
            resultingBuyingPower = BigDecimal.ZERO
        }
        resultingBuyingPower = resultingBuyingPower.setScale(4, RoundingMode.HALF_UP)

        return Pair(
            // BuyingPower stripTrailingZeros чтоб убрать лишние нули на конце дроби
            buyingPower.stripTrailingZeros().toPlainString(),
            resultingBuyingPower.stripTrailingZeros().toPlainString(),
        )
    }

    /**
     * Projects the bankruptcy price after the transfer and compares it with the current
     * liquidation price. The rate is the largest of the symbol's taker fee, its maker fee and 0.5%
     * of the liquidation price. The divisor is 1 plus that rate plus twice the account leverage,
     * or 1 minus both for a non-positive quantity. A missing quantity counts as 1.
     */
    private fun getLiqPrice(
        account: Account,
        symbol: SymbolResponse
    ): Pair<Boolean?, String> {

        val position = account.position
        if (position == null) {
            return Pair(null, "0.0")
        }
        val entryPrice = position.priceEntry?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val currentAmountBigDecimal = currentAmount.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val initialMarginBalance: BigDecimal = account.marginBalance?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val marginBalance = if (isPlus) initialMarginBalance.plus(currentAmountBigDecimal) else initialMarginBalance.minus(currentAmountBigDecimal)
        val positionCost = position.quantity?.toBigDecimalOrNull() ?: BigDecimal.ONE
        val takeLiquidityFee = BigDecimal(symbol.takeLiquidityRate)
        val provideLiquidityFee = BigDecimal("${symbol.provideLiquidityRate}")
        val liquidationPrice = position.priceLiquidation?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val coefficient = BigDecimal(position.priceLiquidation).multiply(BigDecimal("0.005"))
        val adlRate = maxOf(takeLiquidityFee, provideLiquidityFee, coefficient)
        val positionLeverage = (account.leverage?.toBigDecimalOrNull() ?: BigDecimal.ZERO).multiply(BigDecimal(2))
        // divide with only a RoundingMode keeps the dividend's scale, so both quotients here round
        // to the scale of the margin balance.
        val bankruptPosition = marginBalance.divide(positionCost, RoundingMode.HALF_EVEN)
        val adjBankruptPositionAlt = if (positionCost > BigDecimal.ZERO) BigDecimal.ONE.add(adlRate).add(positionLeverage) else BigDecimal.ONE.subtract(adlRate).subtract(positionLeverage)
        // Example: entry 100, quantity 2, margin balance "10.00" and leverage 1, with a
        // liquidation price of 90 and fees below 0.45. The rate is then 0.45 and the divisor 3.45.
        // Dividing 10.00 by 2 gives 5.00, and 5.00 by 3.45 gives 1.45, so the price is 98.55. A
        // zero divisor yields a price of zero.
        val bankruptcyPrice = if (adjBankruptPositionAlt == BigDecimal.ZERO) BigDecimal.ZERO else entryPrice.subtract(bankruptPosition.divide(adjBankruptPositionAlt, RoundingMode.HALF_EVEN))
        // A negative projected price is shown as zero.
        val bankruptcyPriceZeroEdgeCase = if (bankruptcyPrice < BigDecimal.ZERO) BigDecimal.ZERO else bankruptcyPrice
        val breachLen = bankruptcyPriceZeroEdgeCase.subtract(liquidationPrice)

        val isBreachDouble = breachLen.setScale(4, RoundingMode.HALF_UP).toDouble()
        val liquidationPriceStr = bankruptcyPriceZeroEdgeCase.setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        // A difference of 8.55 from the example above gives true; a difference that rounds to zero
        // at four places gives null.
        val isBreach = if (isBreachDouble == 0.0) null else isBreachDouble > 0.0
        return Pair(isBreach, liquidationPriceStr)
    }

    /**
     * MarginBalance derives its buying power and available amount from marginBalanceOrders and
     * marginBalanceRequired (as the position part).
     */
    private fun toMarginBalance(account: Account): MarginBalance {
        // The account's required margin becomes the position part of MarginBalance.
        return MarginBalance(
            symbolId = account.symbol,
            marginBalance = account.marginBalance,
            marginBalanceOrders = account.marginBalanceOrders,
            marginBalancePosition = account.marginBalanceRequired,
            leverage = account.leverage,
        )
    }

    /**
     * One combined emission; config is non-null here because it always comes from the config
     * request, while ticker and fee stay nullable.
     */
    private data class Result(
        val account: Account,
        val balance: BalanceResponse,
        val ticker: Ticker?,
        val fee: FeeResponse?,
        val config: ConfigResponse
    )
}
