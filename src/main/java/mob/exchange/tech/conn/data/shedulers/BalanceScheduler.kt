/*
 * Keeps a running estimate of the user's total balance in BTC and USDT by combining three sources.
 * The first is a two-second timer that, while logged in, fetches balances, orders and rates over
 * REST and stores them in RXCache; the other two are repository streams for spot-margin and
 * futures accounts. Each source stores its latest partial EstimateBalance in its own field and
 * calls setupBalance, which emits the sum through one shared PublishProcessor once all three parts
 * exist. subscribeToBalanceUpdate starts everything; dispose stops the timer and streams, and
 * reset also forgets the last total.
 */
package mob.exchange.tech.conn.data.shedulers

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Timer
import java.util.TimerTask

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.Rate
import mob.exchange.tech.conn.data.repository.currency.select_margin.IMarginSymbolsRepository
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.keptWhileRunningIn

import org.koin.core.KoinComponent
import org.koin.core.inject

object BalanceScheduler : KoinComponent {

    private val repository: IMarginSymbolsRepository by inject()
    /**
     * Shared by every subscribeToBalanceUpdate call and never completed by dispose, so callers
     * keep the same stream across restarts; as a PublishProcessor it delivers only values emitted
     * after a subscriber joins.
     */
    private val processor: PublishProcessor<EstimateBalance> = PublishProcessor.create()
    /**
     * Holds the timer-driven REST requests; it is recreated in startBalanceScheduler because a
     * disposed CompositeDisposable immediately disposes anything added to it later.
     */
    private var disposable: CompositeDisposable? = null
    private var timer: Timer? = null

    private var spotMarginDisposable: Disposable? = null
    private var derivativesMarginDisposable: Disposable? = null

    /**
     * Latest partial sums from each source; setupBalance needs all three to be non-null before it
     * emits anything.
     */
    private var currentDerivativesMarginBalance: EstimateBalance? = null
    private var currentSpotMarginBalance: EstimateBalance? = null
    internal var currentBaseBalance: EstimateBalance? = null
    /**
     * Last combined total, readable without waiting for the next emission; reset clears it but
     * leaves the three partial values in place.
     */
    var currentEstimateBalance: EstimateBalance? = null

    /**
     * Calling this again keeps a running timer and replaces both margin subscriptions with fresh
     * ones.
     */
    fun subscribeToBalanceUpdate(): PublishProcessor<EstimateBalance> {
        startBalanceScheduler()
        startSpotMarginBalanceListener()
        startDerivativesMarginBalanceListener()
        return processor
    }

    fun reset() {
        dispose()
        currentEstimateBalance = null
    }

    fun dispose() {
        // Cancelling stops further runs and purge drops the cancelled task from the timer's queue.
        timer?.cancel()
        timer?.purge()
        disposable?.dispose()
        spotMarginDisposable?.dispose()
        derivativesMarginDisposable?.dispose()
        // Clearing the reference lets the next startBalanceScheduler build a new timer and a new
        // CompositeDisposable.
        timer = null
    }

    private fun startBalanceScheduler() {
        // Prevents a second timer; only dispose sets timer back to null.
        if (timer == null) {
            disposable = CompositeDisposable()
            val task = object : TimerTask() {
                override fun run() {
                    // A missing login value counts as logged out, so ticks do nothing until the
                    // user logs in.
                    val isUserLoggedIn = RXCache.isLogined().value?.value ?: false
                    if (isUserLoggedIn) {
                        // The subject is a constant that never equals the first branch's string,
                        // so each tick runs requestBalances.
                        when ("hitbtc") {
                            "sunflower" -> requestBalancesSunflower()
                            else -> requestBalances()
                        }
                    }
                }
            }
            // The daemon thread does not keep the process alive; the first run is immediate, then
            // every 2000 ms at a fixed rate, so delayed ticks are followed by catch-up runs.
            timer = Timer("balance timer", true).apply { scheduleAtFixedRate(task, 0, 2000) }
        }
    }

    private fun startDerivativesMarginBalanceListener() {
        derivativesMarginDisposable?.dispose()
        // Disposing the previous subscription first keeps repeated subscribeToBalanceUpdate calls
        // from stacking listeners.
        derivativesMarginDisposable = repository.subscribeToFuturesAccounts()
            .map { response ->
                val accounts = response.value ?: hashMapOf()
                var btcBalance = 0.0
                var usdtBalance = 0.0
                accounts.forEach {
                    val currencyId = it.key
                    val account = it.value
                    // An account whose key is missing from futuresSymbols passes an empty currency
                    // to the estimator.
                    val currency = RXCache.futuresSymbols[currencyId]?.quoteCurrencyId ?: ""
                    btcBalance += RXCache.calcEstimatedForBalance(
                        currency,
                        account.marginBalance,
                        "BTC"
                    )
                    usdtBalance += RXCache.calcEstimatedForBalance(
                        currency,
                        account.marginBalance,
                        "USDT"
                    )
                }
                // Example: accounts worth 0.3 and 0.2 BTC give btc 0.5 at 8 decimals; an absent
                // map gives zeros, which still counts as reported for setupBalance.
                return@map EstimateBalance(
                    btc = Formatter.amountWithAccuracy(btcBalance, 8),
                    usdt = Formatter.amountWithAccuracy(usdtBalance, 4)
                )
            }
            .subscribeBy(
                onError = { ErrorWrapper.onError(it) },
                onNext = {
                    currentDerivativesMarginBalance = it
                    setupBalance()
                })
    }

    private fun startSpotMarginBalanceListener() {
        spotMarginDisposable?.dispose()
        // Mirrors the derivatives listener but looks currencies up in RXCache.symbols instead of
        // futuresSymbols.
        spotMarginDisposable = repository.subscribeToMarginAccounts()
            .map { response ->
                val accounts = response.value ?: hashMapOf()
                var btcBalance = 0.0
                var usdtBalance = 0.0
                accounts.forEach {
                    val currencyId = it.key
                    val account = it.value
                    val currency = RXCache.symbols[currencyId]?.quoteCurrencyId ?: ""
                    btcBalance += RXCache.calcEstimatedForBalance(
                        currency,
                        account.marginBalance,
                        "BTC"
                    )
                    usdtBalance += RXCache.calcEstimatedForBalance(
                        currency,
                        account.marginBalance,
                        "USDT"
                    )
                }
                return@map EstimateBalance(
                    btc = Formatter.amountWithAccuracy(btcBalance, 8),
                    usdt = Formatter.amountWithAccuracy(usdtBalance, 4)
                )
            }
            .subscribeBy(
                onError = { ErrorWrapper.onError(it) },
                onNext = {
                    currentSpotMarginBalance = it
                    setupBalance()
                })
    }

    private fun requestBalances() {
        // zip emits once per tick only after all six requests succeed, each subscribed on the io
        // scheduler so they run in parallel; a derivatives failure becomes an empty list instead
        // of failing the tick, while any other failure sets the access-denied flag.
        Observable.zip(
            App.api.getBalance().subscribeOn(Schedulers.io()),
            App.api.getSpotBalance().subscribeOn(Schedulers.io()),
            App.api.getDerivativesBalance()
                .subscribeOn(Schedulers.io())
                .onErrorReturn { listOf() },
            App.api.getActiveSpotOrders()
                .subscribeOn(Schedulers.io()),
            App.api.getRates(null, "BTC").subscribeOn(Schedulers.io()),
            App.api.getRates(null, "USDT").subscribeOn(Schedulers.io()),
            { balanceResult, tradingBalanceResult, futuresBalances, response, rates, secRates ->
                RXCache.handleBalancesSnapshot(balanceResult)
                RXCache.handleSpotBalancesSnapshot(tradingBalanceResult)
                RXCache.handleDerivativesBalancesSnapshot(futuresBalances)
                RXCache.handleActiveOrders(response)
                RXCache.handleMainCurrencyRates(rates)
                RXCache.handleSecondaryCurrencyRates(secRates)
                // The totals are read only after all six handlers have stored this tick's data.
                EstimateBalance(
                    btc = Formatter.amountWithAccuracy(RXCache.totalEstimatedBalance, 8),
                    usdt = Formatter.amountWithAccuracy(RXCache.totalEstimatedBalanceUsd, 4)
                )
            })
            .subscribeOn(Schedulers.computation())
            .keptWhileRunningIn(disposable)
            .subscribeBy(
                onError = {
                    RXCache.setAccessBalanceDenied(true)
                    ErrorWrapper.onError(it)
                },
                onNext = {
                    currentBaseBalance = it
                    setupBalance()
                })
    }

    /**
     * Builds the estimate from futures index prices rather than the rate endpoints; the request is
     * only tracked and started if disposable exists.
     */
    private fun requestBalancesSunflower() {
        disposable?.add(
            Observable.zip(
                App.api.getBalance().subscribeOn(Schedulers.io()),
                App.api.getSpotBalance().subscribeOn(Schedulers.io()),
                App.api.getDerivativesBalance().subscribeOn(Schedulers.io()),
                App.api.getActiveSpotOrders().subscribeOn(Schedulers.io()),
                App.api.getFuturesInfo().subscribeOn(Schedulers.io()),
                { balanceResult,
                  tradingBalanceResult,
                  futuresBalances,
                  response,
                  rates,
                ->
                    RXCache.handleBalancesSnapshot(balanceResult)
                    RXCache.handleSpotBalancesSnapshot(tradingBalanceResult)
                    RXCache.handleDerivativesBalancesSnapshot(futuresBalances)
                    RXCache.handleActiveOrders(response)
                    // Each key goes through Formatter.removePerp and loses any USDT substring, and
                    // its index price becomes a Rate under that key.
                    val ratesMap = rates.map {
                        val key = Formatter.removePerp(it.key).replace("USDT", "")
                        return@map key to Rate(key, it.value.indexPrice, it.value.timestamp)
                    }.toMap()

                    // Index prices are re-expressed in BTC; the BTC entry itself becomes the USDT rate
                    val updateRates = hashMapOf<String, Rate>()
                    // Falls back to 1.0 when there is no BTC entry or its price does not parse,
                    // which leaves prices unscaled.
                    val btcPrice =
                        ratesMap["BTC"]?.price?.toDoubleOrNull() ?: 1.0
                    ratesMap.forEach {
                        val currencyId = it.key
                        val rate = it.value

                        if (currencyId != "BTC") {
                            val newPrice =
                                BigDecimal(rate.price).divide(
                                    BigDecimal(btcPrice),
                                    RoundingMode.FLOOR
                                ).toString()
                            updateRates[currencyId] = rate.copy(price = newPrice)
                        } else {
                            // Example: BTC at 50000 gives 1 / 50000 = 0.00002000 at 8 decimals,
                            // stored under the USDT key.
                            val newPrice =
                                BigDecimal(1).divide(
                                    BigDecimal(btcPrice),
                                    8,
                                    RoundingMode.FLOOR
                                ).toString()
                            updateRates["USDT"] =
                                rate.copy(currency = "USDT", price = newPrice)
                        }
                    }
                    // Main rates get the BTC-based map, and secondary rates get the index prices
                    // as fetched.
                    RXCache.handleMainCurrencyRates(updateRates)
                    RXCache.handleSecondaryCurrencyRates(ratesMap)
                    val usdtBalance = RXCache.totalEstimatedBalanceUsd
                    // Example: 1000 USDT with BTC at 50000 gives 0.02000000 BTC, floored at 8
                    // decimals.
                    val btcBalance =
                        BigDecimal(usdtBalance)
                            .divide(
                                BigDecimal(btcPrice),
                                8,
                                RoundingMode.FLOOR
                            ).toDouble()
                    EstimateBalance(
                        btc = Formatter.amountWithAccuracy(btcBalance, 8),
                        usdt = Formatter.amountWithAccuracy(usdtBalance, 4)
                    )
                })
                .subscribeOn(Schedulers.computation())
                .subscribeBy(
                    onError = {
                        RXCache.setAccessBalanceDenied(true)
                        ErrorWrapper.onError(it)
                    },
                    onNext = {
                        currentBaseBalance = it
                        setupBalance()
                    })
        )
    }

    private fun setupBalance() {
        // Returns silently until all three sources have reported at least once.
        val baseBalance = currentBaseBalance ?: return
        val spotMarginBalance = currentSpotMarginBalance ?: return
        val derivativesMarginBalance = currentDerivativesMarginBalance ?: return
        // Each part is parsed back from its formatted value and summed, for example 0.5 + 0.1 +
        // 0.02 BTC gives 0.62.
        val btcBalance =
            baseBalance.btc.toDouble() + spotMarginBalance.btc.toDouble() + derivativesMarginBalance.btc.toDouble()
        val usdtBalance =
            baseBalance.usdt.toDouble() + spotMarginBalance.usdt.toDouble() + derivativesMarginBalance.usdt.toDouble()
        val balance = EstimateBalance(
            btc = Formatter.amountWithAccuracy(btcBalance, 8),
            usdt = Formatter.amountWithAccuracy(usdtBalance, 4)
        )
        // Stored before emitting so a subscriber reacting to the value finds the same total in
        // currentEstimateBalance.
        currentEstimateBalance = balance
        processor.onNext(balance)
    }
}
