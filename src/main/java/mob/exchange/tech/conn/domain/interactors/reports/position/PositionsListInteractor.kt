/*
 * Streams margin positions, enriched with PnL, risk, fees, configs and tickers, to one listener on
 * the Android main thread. Each repository update is unwrapped into an account map or turned into
 * an error. The map is then switched into a combined stream of per-symbol fees (fetched once),
 * configs and live tickers. Each combination becomes a list of MarginPositionFull, skipping
 * accounts missing any input. subscribe stores the listener and starts a chain, and unsubscribe
 * drops the listener and disposes every chain in the shared CompositeDisposable.
 */
package mob.exchange.tech.conn.domain.interactors.reports.position

import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import mob.exchange.tech.conn.data.network.rest.dto.ConfigResponse
import mob.exchange.tech.conn.data.network.rest.dto.FeeResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.data.repository.reports.position.IPositionsRepository
import mob.exchange.tech.conn.data.repository.trading.commission.ICommissionRepository
import mob.exchange.tech.conn.data.repository.trading.config.IConfigRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull
import mob.exchange.tech.conn.mappers.position.MarginAccountToPositionFullMapper
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData

class PositionsListInteractor(
    private val positionsRepository: IPositionsRepository,
    private val tickerRepository: ISymbolTickerRepository,
    private val commissionRepository: ICommissionRepository,
    private val configRepository: IConfigRepository,
    private val unrlPnlInteractor: UnrlPnlInteractor,
    private val riskInteractor: RiskInteractor,
) : IPositionsListInteractor {

    /**
     * Nullable so results arriving after unsubscribe are silently dropped; a later subscribe
     * replaces it for all running chains.
     */
    private var listener: IPositionsListInteractor.Listener? = null

    private val mapper = MarginAccountToPositionFullMapper()

    /**
     * clear() rather than dispose() keeps the container usable, so the interactor can be
     * subscribed again after unsubscribe.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun subscribe(type: FilterData.Trades, listener: IPositionsListInteractor.Listener) {
        this.listener = listener
        subscribeToPositions(type)
    }

    override fun unsubscribe() {
        listener = null
        compositeDisposable.clear()
    }

    private fun subscribeToPositions(type: FilterData.Trades) {
        // switchMap makes each new account snapshot cancel the previous fee/config/ticker
        // combination, so only the latest accounts produce output.
        val disposable = positionsRepository.subscribeToPositions(type)
            .switchMap { result ->
                result.value?.let { Observable.just(it) }
                    ?: run {
                        // A result with no value is treated as failure and ends the stream. If the
                        // error carries no throwable, the whole error object is serialized to JSON
                        // as the message.
                        val error = result.error
                        val throwable = error?.throwable ?: Throwable(Gson().toJson(error))
                        Observable.error(throwable)
                    }
            }
            .switchMap { accounts -> getFullPositionList(accounts) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ fullPositions ->
                listener?.onPositionsUpdate(fullPositions)
            }, { e ->
                listener?.onPositionsUpdateError(e)
            })
        compositeDisposable.add(disposable)
    }

    private fun getFullPositionList(
        accounts: Map<String, Account>
    ): Observable<List<MarginPositionFull>> {
        // No accounts, no positions (RxJava 2's zip of no fee requests would fail with NoSuchElementException).
        if (accounts.isEmpty()) return Observable.just(emptyList())
        // Fees are requested once per snapshot as a Single. combineLatest emits nothing until this
        // fee result and at least one config and one ticker map have arrived.
        val accountWithFee = getCommissions(accounts.keys)
            .map { AccountWithFee(accounts = accounts, fees = it) }

        // Each later config or ticker emission re-runs the mapping below with the same accounts
        // and fees, so prices stay current.
        return Observable.combineLatest(
            accountWithFee.toObservable(),
            getConfigs(accounts.keys),
            tickerRepository.subscribeToTickersSnapshotMap(),
            { accountWithFee, config, ticker ->
                Result(
                    accounts = accountWithFee.accounts,
                    fees = accountWithFee.fees,
                    config = config,
                    ticker = ticker,
                )
            }
        )
            .subscribeOn(Schedulers.computation())
            .map { result ->
                mutableListOf<MarginPositionFull>().apply {
                    // An account is skipped when its position, fee, ticker, config or mapped
                    // result is missing. For example, two accounts where one symbol has no ticker
                    // yield a one-element list.
                    result.accounts.values.forEach { account ->
                        val symbolId = account.symbol
                        val position = account.position ?: return@forEach
                        val fees = result.fees[symbolId] ?: return@forEach
                        val ticker = result.ticker[symbolId] ?: return@forEach
                        val config = result.config[symbolId] ?: return@forEach
                        val balance = account.marginBalance

                        // The second value of the returned pair is what gets passed on as
                        // unrlPnlPercent. A missing ask or bid is passed as 0.0.
                        val (currUnrlPnl, currRlzPnl) = unrlPnlInteractor.getUnrlPnl(
                            position = position,
                            balance = balance,
                            ask = ticker.ask ?: 0.0,
                            bid = ticker.bid ?: 0.0,
                            takerFee = fees.takeLiquidityRate,
                            makerFee = fees.provideLiquidityRate,
                        )

                        val risk = riskInteractor.getRisk(
                            config = config,
                            position = position,
                            accountLeverage = account.leverage,
                            balance = account.marginBalance,
                            ask = ticker.ask ?: 0.0,
                            bid = ticker.bid ?: 0.0,
                            takerFee = fees.takeLiquidityRate,
                            makerFee = fees.provideLiquidityRate,
                        )

                        // A null from the mapper drops this position without affecting the others.
                        val fullPosition = mapper.map(
                            account = account,
                            config = config,
                            unrlPnl = currUnrlPnl,
                            unrlPnlPercent = currRlzPnl,
                            risk = risk,
                        ) ?: return@forEach
                        add(fullPosition)
                    }
                }
            }
    }

    private fun getConfigs(symbols: Set<String>): Observable<Map<String, ConfigResponse>> {
        return configRepository.getConfigs(symbols)
    }

    /**
     * Starts one commission request per symbol on the io scheduler and zips them into a
     * symbol-to-fee map. A single failing request fails the whole Single, which ends the positions
     * stream with an error.
     */
    private fun getCommissions(symbols: Set<String>): Single<Map<String, FeeResponse>> {
        val commissions = symbols.map { symbolId ->
            commissionRepository.getTradingCommission(symbolId)
                .subscribeOn(Schedulers.io())
                .map { symbolId to it }
        }
        return Single.zip(commissions) { objects ->
            HashMap<String, FeeResponse>().apply {
                objects.forEach {
                    // zip hands over an untyped array; each element is the (symbol, fee) pair
                    // built in the map above.
                    val pair = it as Pair<String, FeeResponse>
                    put(pair.first, pair.second)
                }
            }
        }
    }

    /**
     * Holds the latest combined inputs, each keyed by symbol id, for one mapping pass.
     */
    private data class Result(
        val accounts: Map<String, Account>,
        val fees: Map<String, FeeResponse>,
        val config: Map<String, ConfigResponse>,
        val ticker: Map<String, Ticker>,
    )

    /**
     * Pairs an account snapshot with the fees fetched for its symbols, so both travel through
     * combineLatest as one value.
     */
    private data class AccountWithFee(
        val accounts: Map<String, Account>,
        val fees: Map<String, FeeResponse>,
    )
}
