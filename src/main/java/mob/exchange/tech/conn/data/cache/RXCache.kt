package mob.exchange.tech.conn.data.cache

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.math.BigDecimal
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.data.network.rest.dto.ActiveOrdersResponse
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.data.network.rest.dto.FeeResponse
import mob.exchange.tech.conn.data.network.rest.dto.Rate
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.rest.dto.TransactionHistoryResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.common.defaultSecondaryCurrency
import mob.exchange.tech.conn.domain.common.markets.marketsTabs
import mob.exchange.tech.conn.domain.models.CryptoPaymentIdName
import mob.exchange.tech.conn.domain.models.CurrencyTransactionHistory
import mob.exchange.tech.conn.domain.models.SymbolDTO
import mob.exchange.tech.conn.domain.models.common.single_event.SingleEvent
import mob.exchange.tech.conn.mappers.TransactionHistoryMapper
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.ui.fragments.transfer.AccountType
import mob.exchange.tech.conn.utils.Formatter

/**
 * In-memory cache of the exchange data the screens share: symbols, currencies, balances of the
 * three accounts, active orders, rates, fees, transaction history, favorites and login state.
 * Maps are replaced whole on each snapshot, so a reader never sees one half updated.
 */
object RXCache {

    /**
     * Pivot currency: rates not found directly go through it, and volumes and
     * totalEstimatedBalance are given in it.
     */
    private const val BTC = "BTC"

    private val disposables = CompositeDisposable()

    /** Quote currencies of the market tabs, in tab order; sorting puts them first. */
    val symbolTabs: List<String> = marketsTabs.flatMap { it.quoteCurrencies }.distinct()

    // symbols and currencies

    @JvmField @Volatile var symbols: Map<String, SymbolResponse> = emptyMap()
    @JvmField @Volatile var futuresSymbols: Map<String, SymbolResponse> = emptyMap()
    @JvmField @Volatile var currencies: Map<String, CurrencyResponse> = emptyMap()
    @JvmField @Volatile var paymentIdNames: Map<String, CryptoPaymentIdName> = emptyMap()

    /**
     * This is set only in handleSymbols, and clear() leaves it true.
     */
    @Volatile var hasBaseData = false
        private set

    /** Fires once symbols and currencies are loaded. */
    val onEnter: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * A PublishSubject replays nothing: a subscriber added after handleSymbols misses the event,
     * so check baseDataIsReady() as well.
     */
    private val onBaseDataReady: PublishSubject<Boolean> = PublishSubject.create()

    // balances and orders

    @JvmField @Volatile var balances: Map<String, BalanceResponse> = emptyMap()
    @JvmField @Volatile var spotBalances: Map<String, BalanceResponse> = emptyMap()
    @JvmField @Volatile var derivativesBalances: Map<String, BalanceResponse> = emptyMap()
    @JvmField @Volatile var activeOrders: List<ActiveOrdersResponse> = emptyList()

    /** Amount held by active spot orders, by currency id. */
    @JvmField @Volatile var ordersBalance: Map<String, String> = emptyMap()

    /**
     * These carry no data; true only says the matching field was just replaced and should be read
     * again.
     */
    val onBalanceSnapshot: PublishProcessor<Boolean> = PublishProcessor.create()
    val onTradingBalanceSnapshot: PublishProcessor<Boolean> = PublishProcessor.create()
    val onDerivativesBalanceSnapshot: PublishProcessor<Boolean> = PublishProcessor.create()
    val onActiveOrders: PublishProcessor<Boolean> = PublishProcessor.create()

    /** Set when the balance requests are refused for the current key. */
    @JvmField @Volatile var accessBalanceDenied = false

    // rates, fees, history

    /** Price of each currency in BTC. */
    @Volatile private var mainRates: Map<String, Rate> = emptyMap()
    /** Price of each currency in the secondary currency (USDT). */
    @Volatile private var secondaryRates: Map<String, Rate> = emptyMap()

    /**
     * ConcurrentHashMap takes writes from any thread without a lock, and a null key or value
     * throws.
     */
    val commissions: MutableMap<String, FeeResponse> = java.util.concurrent.ConcurrentHashMap()

    /**
     * Single calls lock the list itself; compound steps such as remove-then-add or copying must
     * hold its monitor, as done below.
     */
    @JvmField val transactionHistory: MutableList<CurrencyTransactionHistory> = java.util.Collections.synchronizedList(ArrayList())
    @JvmField val onTransactionHistory: PublishSubject<Boolean> = PublishSubject.create()

    // login state and favorites

    @JvmField val isLogined = MutableLiveData<SingleEvent<Boolean>>()
    val onLogout = MutableLiveData<SingleEvent<Boolean>>()
    @JvmField val favorites = MutableLiveData<List<SymbolDTO>>()
    @JvmField val futuresFavorites = MutableLiveData<List<SymbolDTO>>()

    /** Backpressure overflow action of the chart streams: logs only. */
    val onOverflow: () -> Unit = LogOverflowAction

    fun isLogined(): MutableLiveData<SingleEvent<Boolean>> = isLogined

    fun baseDataIsReady(): Boolean = hasBaseData

    fun getOnBaseDataReady(): PublishSubject<Boolean> = onBaseDataReady

    fun getOnTransactionHistory(): PublishSubject<Boolean> = onTransactionHistory

    fun getFavorites(): LiveData<List<SymbolDTO>> = favorites

    fun getFuturesFavorites(): LiveData<List<SymbolDTO>> = futuresFavorites

    fun setAccessBalanceDenied(denied: Boolean) {
        accessBalanceDenied = denied
    }

    /** Loads currencies, then symbols; onEnter fires, on the main thread, when both are in. */
    fun updateSymbols() {
        // doOnNext stores currencies on the io thread before getSymbols is requested. An error in
        // either request skips UpdateSymbolsHandler and goes to UpdateSymbolsErrorHandler.
        disposables.add(
            App.api.getCurrencies()
                .subscribeOn(Schedulers.io())
                .doOnNext(UpdateCurrencyHandler)
                .flatMap { App.api.getSymbols() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(UpdateSymbolsHandler, UpdateSymbolsErrorHandler)
        )
    }

    fun handleCurrenciesSnapshot(pairs: HashMap<String, CurrencyResponse>) {
        // The caller's currencies are changed in place: a blank id is filled from its map key
        // before copying.
        pairs.forEach { (id, currency) ->
            if (currency.id.isEmpty()) currency.id = id
            currency.mapCurrencyName()
        }
        // This copy keeps later puts or removes on pairs from reaching the cache.
        currencies = HashMap(pairs)
        // Only currencies with a cryptoPaymentIdName get an entry; for a repeated id, the last one
        // wins.
        paymentIdNames = pairs.values.filter { it.cryptoPaymentIdName != null }
            .associate { it.id to CryptoPaymentIdName(it.fullName, it.cryptoPaymentIdName!!) }
    }

    /** Splits the symbols into spot and perpetual futures ones and signals that base data is in. */
    fun handleSymbols(pairs: HashMap<String, SymbolResponse>) {
        pairs.forEach { (id, symbol) -> symbol.mapCurrencyNames(id) }
        // partition puts matching entries first, so futures gets the keys isPerp accepts and spot
        // gets the rest.
        val (futures, spot) = pairs.entries.partition { Formatter.isPerp(it.key) }
        symbols = spot.associate { it.key to it.value }
        futuresSymbols = futures.associate { it.key to it.value }
        // It is set before the events fire, so a subscriber calling baseDataIsReady() sees true.
        hasBaseData = true
        // This runs after both maps are assigned, because getFavorites looks the favorite names up
        // in them.
        updateFavorites()
        onBaseDataReady.onNext(true)
        onEnter.onNext(true)
    }

    /**
     * Spot wins when a name is in both maps; the result is null when it is in neither.
     */
    fun getSymbol(symbolName: String): SymbolResponse? = symbols[symbolName] ?: futuresSymbols[symbolName]

    /** Spot symbols that have the currency as base or quote. */
    fun getSymbols(currency: String): List<SymbolResponse> =
        symbols.values.filter { it.baseCurrencyId == currency || it.quoteCurrencyId == currency }

    fun getSymbolsDto(currency: String): List<SymbolDTO> = getSymbols(currency).map(::toDto)

    /** Every spot (or futures) symbol as a DTO, by symbol name; marginTrading keeps margin ones only. */
    fun getAllSymbolsDto(marginTrading: Boolean, isFutures: Boolean): List<SymbolDTO> =
        (if (isFutures) futuresSymbols else symbols).values
            .filter { !marginTrading || it.marginTrading }
            .map(::toDto)
            .sortedWith(AllSymbolsBySymbolComparator())

    fun getTicker(symbolId: String): Ticker? = PublicData.tickerProvider.getTicker(symbolId)

    /** Symbol with its last ticker values; change24 is the percent change from the open price. */
    fun toDto(symbol: SymbolResponse): SymbolDTO {
        val ticker = getTicker(symbol.id)
        // Without a ticker, price, volume and change24 all come out as 0.0.
        val last = ticker?.last ?: 0.0
        val open = ticker?.open ?: 0.0
        // For change24, open 200 and last 210 give (210 - 200) / 200 * 100 = 5.0; a zero open
        // gives 0.0 rather than a division by zero.
        return SymbolDTO(
            symbol = symbol.id,
            baseCurrencyName = symbol.baseCurrencyName,
            baseCurrencyId = symbol.baseCurrencyId,
            quoteCurrencyName = symbol.quoteCurrencyName,
            quoteCurrencyId = symbol.quoteCurrencyId,
            marginTrading = symbol.marginTrading,
            volume = ticker?.let { getVolumeFromTicker(symbol.id, it) } ?: 0.0,
            price = last,
            quantityIncrement = symbol.quantityIncrement,
            tickSize = symbol.tickSize,
            change24 = if (open != 0.0) (last - open) / open * 100 else 0.0,
            maxInitialLeverage = symbol.maxInitialLeverage?.toString()
        )
    }

    /**
     * The order stored in Settings is kept, and names missing from the chosen map are dropped.
     */
    fun getFavorites(isFutures: Boolean): List<SymbolDTO> {
        val source = if (isFutures) futuresSymbols else symbols
        return Settings.getFavorites().mapNotNull { source[it] }.map(::toDto)
    }

    private fun updateFavorites() {
        // postValue may be called from any thread; observers get only the last of several posts,
        // later, on the main thread.
        favorites.postValue(getFavorites(false))
        futuresFavorites.postValue(getFavorites(true))
    }

    fun getCurrency(currency: String): CurrencyResponse? = currencies[currency]

    fun getCurrencies(): Map<String, CurrencyResponse> = currencies

    /** Currencies by id, then with the tab currencies first. */
    fun getAllCurrencies(): List<CurrencyResponse> = currencies.values
        .sortedWith(AllCurrenciesByIdComparator())
        .sortedWith(AllCurrenciesTabOrderComparator())

    val allCurrencies: List<CurrencyResponse>
        @JvmName("allCurrenciesList") get() = getAllCurrencies()

    // balances

    fun getBalance(currencyId: String): BalanceResponse? = balances[currencyId]

    fun getTradingBalance(currencyId: String): BalanceResponse? = spotBalances[currencyId]

    fun getDerivativesBalance(currencyId: String): BalanceResponse? = derivativesBalances[currencyId]

    fun getSpotBalances(): Map<String, BalanceResponse> = spotBalances

    fun getOrdersBalance(): Map<String, String> = ordersBalance

    fun getInOrdersBalance(currency: String): String = ordersBalance[currency] ?: "0"

    /**
     * It is also true for an empty map, or when every amount is null, zero, negative or
     * non-numeric.
     */
    fun balanceIsEmpty(): Boolean = balances.values.none { it.available.positive() }

    fun tradingBalanceIsEmpty(): Boolean = spotBalances.values.none { it.available.positive() }

    /**
     * Main balances with money in them (or, with skipIfEmptyInAllSource, money in any account),
     * largest combined amount first.
     */
    fun getBalances(skipIfEmptyInAllSource: Boolean = false): List<BalanceResponse> = balances.entries
        .map(BalanceOfEntry)
        .filter(NonEmptyBalanceFilter(skipIfEmptyInAllSource))
        .sortedWith(BalancesByIdComparator())
        .sortedWith(BalancesTabOrderComparator())
        .sortedWith(BalancesLargestFirstComparator())

    /** A main balance for every known currency (zero when none); skipEmpty drops empty ones. */
    fun getAllBalances(skipEmpty: Boolean = false): List<BalanceResponse> = currencies.keys
        .map { id -> balances[id] ?: BalanceResponse(id).apply { mapCurrency() } }
        .filter { !skipEmpty || NonEmptyBalanceFilter(true)(it) }
        .sortedWith(AllBalancesByIdComparator())
        .sortedWith(AllBalancesTabOrderComparator())
        .sortedWith(AllBalancesLargestFirstComparator())

    /**
     * The field is set before the event, so subscribers read the new snapshot.
     */
    fun handleBalancesSnapshot(list: List<BalanceResponse>) {
        balances = toBalanceMap(list)
        onBalanceSnapshot.onNext(true)
    }

    fun handleSpotBalancesSnapshot(list: List<BalanceResponse>) {
        spotBalances = toBalanceMap(list)
        onTradingBalanceSnapshot.onNext(true)
    }

    fun handleDerivativesBalancesSnapshot(list: List<BalanceResponse>) {
        derivativesBalances = toBalanceMap(list)
        onDerivativesBalanceSnapshot.onNext(true)
    }

    /**
     * mapCurrency runs on each item in place; for a repeated currencyId, the last item wins.
     */
    private fun toBalanceMap(list: List<BalanceResponse>): Map<String, BalanceResponse> =
        list.onEach { it.mapCurrency() }.associateBy { it.currencyId }

    /** Moves an amount between two accounts right after a successful transfer call. */
    fun localTransfer(currencyId: String, amount: BigDecimal, source: AccountType, destination: AccountType) {
        // Each step publishes its own snapshot, so for a moment the amount is missing from both
        // accounts. Nothing here stops the source going below zero.
        changeBalance(source, currencyId, amount.negate())
        changeBalance(destination, currencyId, amount)
    }

    private fun changeBalance(type: AccountType, currencyId: String, delta: BigDecimal) {
        val map = when (type) {
            AccountType.WALLET -> balances
            AccountType.SPOT -> spotBalances
            AccountType.DERIVATIVES -> derivativesBalances
        }
        val old = map[currencyId] ?: BalanceResponse(currencyId).apply { mapCurrency() }
        // A null or unparseable available counts as zero. For example, "0.5" with delta -0.2 gives
        // 0.3.
        val available = (old.available?.toBigDecimalOrNull() ?: BigDecimal.ZERO) + delta
        // toPlainString keeps "0.00000001" instead of "1E-8". copy() carries only
        // primary-constructor properties, so currencyName is set again.
        val changed = old.copy(available = available.toPlainString()).apply { currencyName = old.currencyName }
        val result = map + (currencyId to changed)
        when (type) {
            // Going through the snapshot handler swaps the field, runs mapCurrency again and fires
            // the usual event.
            AccountType.WALLET -> handleBalancesSnapshot(result.values.toList())
            AccountType.SPOT -> handleSpotBalancesSnapshot(result.values.toList())
            AccountType.DERIVATIVES -> handleDerivativesBalancesSnapshot(result.values.toList())
        }
    }

    /**
     * Keeps the active spot orders and sums what they hold: the unfilled quantity of the base
     * currency for sells, its price in the quote currency for buys.
     */
    fun handleActiveOrders(list: List<ActiveOrdersResponse>) {
        activeOrders = list
        val held = HashMap<String, BigDecimal>()
        list.forEach { order ->
            val symbol = getSymbol(order.symbol) ?: return@forEach
            // This is the unfilled part, with missing or bad numbers counted as zero. For example,
            // quantity 2 and cumQuantity 0.5 leave 1.5.
            val left = (order.quantity.toBigDecimalOrNull() ?: BigDecimal.ZERO) -
                    (order.cumQuantity.toBigDecimalOrNull() ?: BigDecimal.ZERO)
            // Any side other than "sell" is counted as a buy.
            if (order.side == "sell") {
                val base = symbol.baseCurrencyId ?: return@forEach
                held[base] = (held[base] ?: BigDecimal.ZERO) + left
            } else {
                // A buy without a parsable price adds nothing.
                val price = order.price?.toBigDecimalOrNull() ?: return@forEach
                // For example, 1.5 left at price 100 holds 150 of the quote currency.
                held[symbol.quoteCurrencyId] = (held[symbol.quoteCurrencyId] ?: BigDecimal.ZERO) + left * price
            }
        }
        // stripTrailingZeros followed by toPlainString turns 150.00 into "150", never "1.5E+2".
        ordersBalance = held.mapValues { it.value.stripTrailingZeros().toPlainString() }
        onActiveOrders.onNext(true)
    }

    // rates and estimates

    fun handleMainCurrencyRates(rates: Map<String, Rate>) {
        mainRates = HashMap(rates)
    }

    fun handleSecondaryCurrencyRates(rates: Map<String, Rate>) {
        secondaryRates = HashMap(rates)
    }

    /** Price of one unit of from in to: rates first, then tickers of the pair, then through BTC. */
    private fun rate(from: String, to: String): Double? {
        // There are at most two hops. For example, 0.05 BTC per unit and 20000 target per BTC give
        // 1000.
        directRate(from, to)?.let { return it }
        val fromBtc = directRate(from, BTC) ?: return null
        val btcTo = directRate(BTC, to) ?: return null
        return fromBtc * btcTo
    }

    private fun directRate(from: String, to: String): Double? {
        // The same currency converts at 1.0, even with no rates loaded.
        if (from == to) return 1.0
        val table = when (to) {
            BTC -> mainRates
            // Only BTC and the secondary currency have rate tables; USD also reads the secondary
            // table, and other targets go straight to tickers.
            defaultSecondaryCurrency, "USD" -> secondaryRates
            else -> emptyMap()
        }
        // An unparseable price falls through to the tickers instead of ending the lookup.
        table[from]?.price?.toDoubleOrNull()?.let { return it }
        // The ticker name is the two ids joined, so ETH and BTC give ETHBTC; a last of 0.0 is
        // returned as a zero rate.
        getTicker(from + to)?.last?.let { return it }
        // For the inverse pair, a last of 4.0 gives 0.25; a zero last is skipped rather than
        // divided by.
        getTicker(to + from)?.last?.takeIf { it != 0.0 }?.let { return 1 / it }
        return null
    }

    /** Amount of currency expressed in target; 0 when no rate is known. */
    fun calcEstimatedForBalanceDouble(currency: String, amount: Double, target: String): Double =
        rate(currency, target)?.let { amount * it } ?: 0.0

    fun calcEstimatedForBalance(currency: String, amount: String?, target: String): Double =
        calcEstimatedForBalanceDouble(currency, amount?.toDoubleOrNull() ?: 0.0, target)

    /**
     * The amount comes first here, unlike in calcEstimatedForBalanceDouble.
     */
    fun convertCurrencyAmount(amount: Double, fromCurrency: String, toCurrency: String): Double =
        calcEstimatedForBalanceDouble(fromCurrency, amount, toCurrency)

    /** Price of the symbol's base currency in the secondary currency (USDT). */
    fun getEstimatedPrice(price: Double, symbolDto: SymbolDTO): Double =
        calcEstimatedForBalanceDouble(symbolDto.quoteCurrencyId, price, defaultSecondaryCurrency)

    /** The 24h quote volume of the symbol in BTC. */
    fun getVolumeFromTicker(symbol: String, ticker: Ticker): Double {
        val quote = getSymbol(symbol)?.quoteCurrencyId ?: return 0.0
        // volumeQuote is in the quote currency, so it is converted from there to BTC.
        return calcEstimatedForBalanceDouble(quote, ticker.volumeQuote, BTC)
    }

    val totalEstimatedBalance: Double get() = totalIn(BTC)

    val totalEstimatedBalanceUsd: Double get() = totalIn(defaultSecondaryCurrency)

    /** Available plus reserved amounts of all three accounts, in the target currency. */
    private fun totalIn(target: String): Double = listOf(balances, spotBalances, derivativesBalances)
        .flatMap { it.values }
        .sumOf {
            // Null or unparseable amounts count as zero; a currency with no rate adds nothing to
            // the sum.
            val amount = (it.available?.toDoubleOrNull() ?: 0.0) + (it.reserved?.toDoubleOrNull() ?: 0.0)
            calcEstimatedForBalanceDouble(it.currencyId, amount, target)
        }

    fun handleCommission(symbolId: String, fee: FeeResponse) {
        commissions[symbolId] = fee
    }

    // transaction history

    /** Adds a page of history; entries already held are replaced by their new state. */
    fun handleTransactionHistorySnapshot(list: List<TransactionHistoryResponse>) {
        val fresh = TransactionHistoryMapper().map(list)
        // Duplicate ids inside one page are both kept; only entries held before are replaced.
        val ids = fresh.map { it.id }.toSet()
        // Remove and add happen under one lock, so a copy taken by historySnapshot never sees an
        // entry gone and its replacement missing.
        synchronized(transactionHistory) {
            transactionHistory.removeAll { it.id in ids }
            transactionHistory.addAll(fresh)
        }
        onTransactionHistory.onNext(true)
    }

    /**
     * The copy is made under the lock, because iterating a synchronizedList without it can throw
     * ConcurrentModificationException.
     */
    private fun historySnapshot(): List<CurrencyTransactionHistory> =
        synchronized(transactionHistory) { transactionHistory.toList() }

    fun getDepositHistory(): List<CurrencyTransactionHistory> = historySnapshot()
        .filter { it.isDeposit() }
        .sortedWith(DepositHistoryNewestFirstComparator())

    /** All transactions of one currency, newest first. */
    fun getTransferHistoryDetail(currency: String): List<CurrencyTransactionHistory> = historySnapshot()
        .filter { it.currencyId == currency }
        .sortedWith(TransferHistoryDetailNewestFirstComparator())

    /** Drops the user's data on logout; public symbols and currencies stay. */
    fun clear() {
        balances = emptyMap()
        spotBalances = emptyMap()
        derivativesBalances = emptyMap()
        activeOrders = emptyList()
        ordersBalance = emptyMap()
        // Rates are cleared too; until new ones arrive, estimates come from tickers or are 0.
        mainRates = emptyMap()
        secondaryRates = emptyMap()
        commissions.clear()
        transactionHistory.clear()
        accessBalanceDenied = false
        updateFavorites()
    }

    /**
     * Null, non-numeric, zero and negative all read as not positive.
     */
    private fun String?.positive() = (this?.toDoubleOrNull() ?: 0.0) > 0.0
}
