/*
 * Drives a trading screen for one symbol. The id stored by setSymbol is the state that lookups,
 * streams and favorites all use, so it should be set before listening starts. Either start method
 * subscribes to ticker, margin-account, quote-balance and position streams and sends their updates
 * to the single listener on the Android main thread, with any stream error going to onError. Every
 * subscription is kept in one CompositeDisposable that stopListening clears, so listening can be
 * started again later. Favorites, deposit availability and the futures config are plain lookups
 * that do not use the streams.
 */
package mob.exchange.tech.conn.domain.interactors.trading.exchange
import mob.exchange.tech.conn.domain.interactors.trading.exchange.IExchangeInteractor.ExchangeListener

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.network.rest.dto.ConfigsResponse
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.data.repository.currency.currency_list.ICurrencyListRepository
import mob.exchange.tech.conn.data.repository.reports.position.IPositionsRepository
import mob.exchange.tech.conn.data.repository.symbol.ISymbolRepository
import mob.exchange.tech.conn.data.repository.trading.balance.IBalanceRepository
import mob.exchange.tech.conn.data.repository.trading.margin_pair.IMarginAccountRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.margin.MarginPair
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData

class ExchangeInteractor(
    private val tickerRepository: ISymbolTickerRepository,
    private val positionRepository: IPositionsRepository,
    private val spotMarginAccountRepository: IMarginAccountRepository,
    private val derivativesMarginAccountRepository: IMarginAccountRepository,
    private val symbolRepository: ISymbolRepository,
    private val spotBalanceRepository: IBalanceRepository<BalanceResponse>,
    private val derivativesBalanceRepository: IBalanceRepository<BalanceResponse>,
    private val currencyRepository: ICurrencyListRepository,
) : IExchangeInteractor {

    private var listener: ExchangeListener? = null
    /**
     * Streams take this id when they are subscribed, while the margin and position callbacks read
     * it again on each emission.
     */
    private var symbolId = ""

    /**
     * Holds every subscription made by the start methods; clear() disposes them but leaves the bag
     * usable for new ones.
     */
    private var disposableBag = CompositeDisposable()

    override fun setSymbol(symbolId: String) {
        this.symbolId = symbolId
    }

    override fun getSymbol(): SymbolResponse? {
        return symbolRepository.getSymbol(symbolId)
    }

    override fun getSymbol(symbolId: String): SymbolResponse? {
        return symbolRepository.getSymbol(symbolId)
    }

    /**
     * Returns true only if the symbol is found, has a quote currency, and that currency reports
     * payinEnabled as true; a miss at any step gives false.
     */
    override fun getQuoteDepositAvailability(): Boolean {
        return getSymbol()?.quoteCurrencyId?.let {
            currencyRepository.getCurrency(it)?.payinEnabled
        } ?: false
    }

    override fun setListener(listener: ExchangeListener?) {
        this.listener = listener
    }

    /**
     * Shared by both start methods, so both spot and derivatives listening get the account
     * subscription and the ticker stream.
     */
    private fun startListeningCommon() {
        // A fresh random UUID string has 36 characters, and only its first 24 are passed, so each
        // start uses a new id.
        val user = UUID.randomUUID().toString()
        TradingSubscriptionManager.subscribeToAccounts(user.substring(0, 24))

        // Ticker work runs on the io scheduler, and results reach handleTicker on the main thread.
        disposableBag.add(
            tickerRepository.subscribeToTicker(symbolId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { handleTicker(it) },
                    { listener?.onError(it) }
                )
        )
    }

    override fun startListeningDerivatives() {
        startListeningCommon()

        disposableBag.add(
            derivativesMarginAccountRepository.subscribeToMarginAccount(symbolId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The symbol is looked up on each emission, and the update is skipped if the
                    // symbol is unknown.
                    symbolRepository.getSymbol(symbolId)?.let { symbol ->
                        listener?.onMarginPairUpdate(
                            getMarginPair(it, symbolId, symbol)
                        )
                    }
                }, { listener?.onError(it) })
        )

        // The balance stream is only started when the symbol has a quote currency; startWith emits
        // the cached balance, or an empty one for that currency, so the listener gets a value at
        // once.
        getSymbol()?.quoteCurrencyId?.let { currency ->
            disposableBag.add(
                derivativesBalanceRepository
                    .getBalanceObservable(currency)
                    .startWith(
                        derivativesBalanceRepository.getBalance(currency)
                            ?: BalanceResponse(currencyId = currency)
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // A missing or non-numeric available amount is reported as 0.0.
                        listener?.onDerivativesBalanceUpdate(it.available?.toDoubleOrNull() ?: 0.0)
                    }, { listener?.onError(it) })
            )
        }

        disposableBag.add(
            positionRepository.subscribeToPositions(FilterData.Trades.FUTURES)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val account = response.value?.get(symbolId)
                    // Reports true only when the positions map has an entry for this symbol with a
                    // non-null position; a missing map or entry gives false.
                    listener?.onPositionOpened(account?.position != null)
                }, { listener?.onError(it) })
        )
    }

    /**
     * Same wiring as the derivatives path, but with the spot repositories, onTradingBalanceUpdate
     * and the MARGIN position filter.
     */
    override fun startListeningSpot() {
        startListeningCommon()

        disposableBag.add(
            spotMarginAccountRepository.subscribeToMarginAccount(symbolId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    symbolRepository.getSymbol(symbolId)?.let { symbol ->
                        listener?.onMarginPairUpdate(
                            getMarginPair(it, symbolId, symbol)
                        )
                    }
                }, { listener?.onError(it) })
        )

        getSymbol()?.quoteCurrencyId?.let { currency ->
            disposableBag.add(
                spotBalanceRepository
                    .getBalanceObservable(currency)
                    .startWith(
                        spotBalanceRepository.getBalance(currency)
                            ?: BalanceResponse(currencyId = currency)
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        listener?.onTradingBalanceUpdate(it.available?.toDoubleOrNull() ?: 0.0)
                    }, { listener?.onError(it) })
            )
        }

        disposableBag.add(
            positionRepository.subscribeToPositions(FilterData.Trades.MARGIN)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val account = response.value?.get(symbolId)
                    listener?.onPositionOpened(account?.position != null)
                }, { listener?.onError(it) })
        )
    }

    override fun stopListening() {
        // The listener is kept, so a later start reports to it again.
        disposableBag.clear()
    }

    /**
     * This call is not added to the bag, so the caller owns disposing of it.
     */
    override fun getFuturesConfig(): Single<ConfigsResponse> {
        return App.api.getFuturesConfig()
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun symbolIsFavorite(): Boolean {
        return Settings.isFavorite(symbolId)
    }

    override fun changeFavorite(isFavorite: Boolean) {
        if (isFavorite)
            Settings.addToFavorites(symbolId)
        else
            Settings.removeFromFavorites(symbolId)
    }

    private fun handleTicker(ticker: Ticker) {
        // Uses the mid price when both quotes exist, e.g. ask 101 and bid 99 give 100; otherwise
        // it uses last, then 0.0.
        val price = if (ticker.ask != null && ticker.bid != null) ((ticker.ask!! + ticker.bid!!) / 2.0) else ticker.last ?: 0.0
        // Percentage change from open, e.g. open 80 and price 100 give 25.0.
        val changePercent = ((price - (ticker.open ?: 0.0)) / (ticker.open ?: 0.0) * 100.0)

        // When price and open are both 0, the result is 0/0 = NaN, which is reported as 0.0.
        listener?.onPriceChanged(price, if (changePercent.isNaN()) 0.0 else changePercent)
        listener?.onTick(ticker)
    }

    /**
     * Balance is truncated to 6 decimals and its trailing zeros are stripped, e.g. 12.3456789
     * becomes 12.345678 and 5.5000000 becomes 5.5; toPlainString avoids exponent form. Leverage
     * keeps the text before the first dot, so 10.00 becomes 10, and text without a dot is kept
     * whole.
     */
    private fun getMarginPair(account: Account, symbolId: String, symbol: SymbolResponse): MarginPair {
        return MarginPair(
            symbol = symbolId,
            baseCurrency = symbol.baseCurrencyName,
            quoteCurrency = symbol.quoteCurrencyName,
            marginBalance = BigDecimal(account.marginBalance)
                .setScale(6, RoundingMode.DOWN)
                .stripTrailingZeros()
                .toPlainString(),
            leverage = account.leverage.substringBefore(".", account.leverage)
        )
    }
}
