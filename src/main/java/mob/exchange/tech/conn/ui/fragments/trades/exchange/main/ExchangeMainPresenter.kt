/*
 * Presenter for an exchange screen that feeds the view the last trade price, a grouped order book,
 * the symbol's tick settings and the user's active orders for one symbol. Ticker updates arrive on
 * the main thread. Order book emissions are sampled once a second, and each one makes
 * updateOrderbook reread the latest snapshot on a private background thread, group and pad it,
 * then push it to the view. The accuracy object and the amount and total accuracies set by
 * getSymbolInfo are shared by the order book, accuracy and selector methods. setCurrency must come
 * before the subscribe and symbol calls, since they all read currency.
 */
package mob.exchange.tech.conn.ui.fragments.trades.exchange.main

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.data.cache.AppCache
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.data.network.rest.dto.ActiveOrdersResponse
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.SymbolTickerRepository
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.AccuracyType
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderbookAccuracy
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderbookCalculation
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.fillWithZeroItems
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.doOnFirst

class ExchangeMainPresenter : ExchangeMainContract.Presenter {

    private var view: ExchangeMainContract.View? = null
    private val tickerRepository: ISymbolTickerRepository = SymbolTickerRepository()
    /**
     * Default symbol, replaced through setCurrency. The base and quote names are overwritten by
     * setSymbolInfo, with the quote taking the fee currency name.
     */
    private var currency = "BTCUSDT"
    private var baseCurrency = "BTC"
    private var quoteCurrency = "USDT"


    private val compositeDisposable = CompositeDisposable()

    /**
     * Tick sizes, reset to zero by getSymbolInfo; totalTick is their product, so an amount tick of
     * 0.001 and a price tick of 0.01 give 0.00001.
     */
    private var amountTick = BigDecimal.ZERO
    private var priceTick = BigDecimal.ZERO
    private var totalTick = BigDecimal.ZERO

    /**
     * Starts at 0.0, so the first positive price is always reported as a rise.
     */
    private var previousPrice = 0.0

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The thread is started when the presenter is built; posted order book updates run one at a
     * time, in the order they were posted.
     */
    private val backgroundHandler = Handler(HandlerThread("background").also { it.start() }.looper)

    /**
     * A current value of -999 means the order book has not set min and max yet, and changeAccuracy
     * does nothing until updateOrderbook replaces it.
     */
    private var accuracy = OrderbookAccuracy(-999, 0, 0)
    private var amountAccuracy = 0
    private var totalAccuracy = 0
    /**
     * Stays null until the first symbol info arrives, then moves by the same diff as
     * accuracy.current.
     */
    private var priceAccuracy: Int? = null

    override fun attachView(view: ExchangeMainContract.View) {
        this.view = view
    }

    override fun detachView() {
        // dispose makes the container discard anything added later, and quitSafely ends the
        // background thread, so the presenter is not reusable after this.
        compositeDisposable.dispose()
        backgroundHandler.looper.quitSafely()
        view = null
    }

    override fun setCurrency(currency: String) {
        this.currency = currency
    }

    /**
     * подписаться на тикеры из веб сокета
     */
    override fun subscribeOnTickers() {
        // The cached ticker is shown first so a price appears before the socket emits, using the
        // same change check as the stream.
        getTickerFromCache()
        compositeDisposable.add(
            tickerRepository.subscribeToTicker(currency)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { ticker ->
                        ticker.last?.toDouble()?.let {
                            // The view is only told about changes; with a previous 100.0 and a new
                            // 101.5 it gets "101.5" and true, and a repeated 101.5 is skipped.
                            if (it != previousPrice) {
                                view?.setLastTradePrice(it.toString(), it > previousPrice)
                                previousPrice = it
                            }
                        }
                    },
                    {
                        // An error ends this subscription; nothing here resubscribes.
                        ErrorWrapper.onError(it)
                        view?.toastUploadError()
                    }
                )
        )
    }

    private fun getTickerFromCache() {
        tickerRepository.getTicker(currency)?.let {
            it.last?.toDouble()?.let {
                if (it != previousPrice) {
                    view?.setLastTradePrice(it.toString(), it > previousPrice)
                    previousPrice = it
                }
            }
        }
    }


    /**
     * подписаться на ордербук
     */
    override fun subscribeOnOrderbook() {

        // sample passes only the latest emission in each second; its payload is not used, because
        // updateOrderbook rereads the provider's stored book.
        val flowable = PublicData.orderBookProvider.subscribeToOrderBook(currency)
            .subscribeOn(Schedulers.io())
            .sample(1, TimeUnit.SECONDS)
            .observeOn(Schedulers.computation())

        // The flag reaches view.updateOrderbook as isFirstEmit; emissions handled in subscribe
        // always pass false.
        compositeDisposable.add(
            flowable.doOnFirst(true) { updateOrderbook(true) }
                .subscribe(
                    {
                        updateOrderbook(false)
                    },
                    {
                        // Unlike the ticker stream, this error is not passed to ErrorWrapper.
                        view?.toastUploadError()
                    }
                )
        )
    }

    override fun updateOrderbook(isFirstEmit: Boolean) {

        // Everything inside runs on the background thread, including most view calls; only the two
        // availability updates are posted to the main thread.
        backgroundHandler.post {

            PublicData.orderBookProvider.getOrderBook(currency)?.let {

                // Both sides are copied into new lists, so the later steps work on one fixed
                // snapshot.
                val asks = ArrayList(it.getAskList(10000))
                val bids = ArrayList(it.getBidList(10000))

                // A book with an empty side skips the whole update, including the accuracy setup.
                if (asks.isEmpty() || bids.isEmpty()) return@post

                // On first use, min and max come from the book itself, and current starts at max.
                if (accuracy.current == -999) {
                    accuracy.min = OrderbookCalculation.calculateMinValueAccuracy(asks, bids)
                    accuracy.max = OrderbookCalculation.calculateMaxAccuracy(asks, bids)
                    if (accuracy.current == -999) accuracy.current = accuracy.max
                }

                val newAsks = OrderbookCalculation.groupAskByAccuracy(asks, accuracy).fillWithZeroItems()
                val newBids = OrderbookCalculation.groupBidByAccuracy(bids, accuracy).fillWithZeroItems()

                view?.setAccuracyToAdapter(accuracy.current)

                mainHandler.post {
                    // PLUS is disabled at max and MINUS at min.
                    view?.setAccuracyAvailable(AccuracyType.PLUS, accuracy.current != accuracy.max)
                    view?.setAccuracyAvailable(AccuracyType.MINUS, accuracy.current != accuracy.min)
                }

                // Items whose size and price are both zero are dropped before padding.
                val tmpAsks = newAsks
                    .filter { item -> !(item.size == 0.0 && item.price.toDouble() == 0.0) }
                    .toMutableList()
                val tmpBids = newBids
                    .filter { item -> !(item.size == 0.0 && item.price.toDouble() == 0.0) }
                    .toMutableList()

                // Blank AskBid rows are added until each side reaches past the list's middle. With
                // a height of 1100 and an item height of 100, the middle is 525, so a side with 3
                // bids grows to 6 rows (525 - 600 < 0 stops it). There is no padding without a
                // view.
                view?.let { nonNullView ->

                    val centerOfRecyclerView =
                        (nonNullView.getOrderBookHeight() - nonNullView.getOrderBookItemHeight() / 2) / 2

                    while (centerOfRecyclerView - tmpBids.size * nonNullView.getOrderBookItemHeight() > 0) {
                        tmpBids.add(AskBid())
                    }

                    while (centerOfRecyclerView - tmpAsks.size * nonNullView.getOrderBookItemHeight() > 0) {
                        tmpAsks.add(AskBid())
                    }

                }

                // This local shadows the accuracy field, which is why the sum branches write
                // this.accuracy.
                val accuracy: Int
                when (AppCache.orderBookSelectorType) {
                    OrderBookType.AMOUNT -> {
                        view?.updateOrderbook(tmpAsks.take(ExchangeMainFragment.MAX_ORDER_BOOK_COUNT), tmpBids.take(ExchangeMainFragment.MAX_ORDER_BOOK_COUNT), isFirstEmit)
                        accuracy = amountAccuracy
                    }
                    // The sum modes are computed from the raw, ungrouped, unpadded asks and bids;
                    // only AMOUNT uses the padded lists.
                    OrderBookType.SUM_BASE_CURRENCY -> {
                        view?.updateOrderbook(
                            OrderbookCalculation
                                .calculateAskSumsForBase(
                                    asks,
                                    this.accuracy
                                ).take(ExchangeMainFragment.MAX_ORDER_BOOK_COUNT),
                            OrderbookCalculation
                                .calculateBidSumsForBase(
                                    bids,
                                    this.accuracy
                                ).take(ExchangeMainFragment.MAX_ORDER_BOOK_COUNT),
                            isFirstEmit
                        )
                        accuracy = amountAccuracy
                    }
                    OrderBookType.SUM_FEE_CURRENCY -> {
                        view?.updateOrderbook(
                            OrderbookCalculation
                                .calculateAskSumsForFee(
                                    asks,
                                    this.accuracy
                                ).take(ExchangeMainFragment.MAX_ORDER_BOOK_COUNT),
                            OrderbookCalculation
                                .calculateBidSumsForFee(
                                    bids,
                                    this.accuracy
                                ).take(ExchangeMainFragment.MAX_ORDER_BOOK_COUNT),
                            isFirstEmit
                        )
                        accuracy = totalAccuracy
                    }
                }
                // The left column uses amountAccuracy for AMOUNT and SUM_BASE_CURRENCY, and
                // totalAccuracy only for SUM_FEE_CURRENCY.
                view?.setAccuracyToLeftPartOrderbook(accuracy)
            }
        }

    }

    override fun changeAccuracy(diff: Int) {
        // Button availability is set from the requested value even if the change is rejected
        // below. With min 0, max 2 and current 2, a diff of +1 disables PLUS, keeps MINUS enabled
        // and then returns unchanged.
        view?.setAccuracyAvailable(AccuracyType.PLUS, accuracy.current + diff + 1 <= accuracy.max)
        view?.setAccuracyAvailable(AccuracyType.MINUS, accuracy.current + diff - 1 >= accuracy.min)

        if (accuracy.current == -999) return
        if (accuracy.current + diff > accuracy.max) return
        if (accuracy.current + diff < accuracy.min) return

        accuracy.current += diff
        // Stays null if symbol info has not been loaded.
        priceAccuracy = priceAccuracy?.plus(diff)
        // Redraws right away from the stored book instead of waiting for the next sampled
        // emission.
        updateOrderbook(false)
    }

    override fun changeOrderbookExchangeSelector(type: OrderBookType) {
        // The selector is stored in AppCache, not in the presenter, and updateOrderbook reads it
        // from there on each run.
        AppCache.orderBookSelectorType = type
        view?.setOrderbookSelectorText(AppCache.orderBookSelectorType)
        val accuracy =
            if (type == OrderBookType.SUM_FEE_CURRENCY)
                totalAccuracy else amountAccuracy
        view?.setAccuracyToLeftPartOrderbook(accuracy)
        updateOrderbook(false)
    }

    override fun getSymbolInfo() {
        // If RXCache has no entry for the symbol, the ticks stay zero while the accuracies keep
        // their earlier values.
        amountTick = BigDecimal.ZERO
        priceTick = BigDecimal.ZERO
        totalTick = BigDecimal.ZERO

        RXCache.getSymbol(currency)?.let {
            setSymbolInfo(it)
        }
    }


    private fun setSymbolInfo(symbolInfo: SymbolResponse) {
        // Ticks are built from the string form of each value rather than from a double.
        amountTick = BigDecimal(symbolInfo.quantityIncrement.toString())
        priceTick = BigDecimal(symbolInfo.tickSize.toString())
        totalTick = amountTick.multiply(priceTick)
        baseCurrency = symbolInfo.baseCurrencyName
        quoteCurrency = symbolInfo.feeCurrencyName
        // Both accuracies are derived from the ticks by Formatter.getNumberAfterDot.
        amountAccuracy = Formatter.getNumberAfterDot(amountTick)
        totalAccuracy = Formatter.getNumberAfterDot(totalTick)
        // Set only the first time, so accuracy steps made through changeAccuracy survive a reload
        // of symbol info.
        if (priceAccuracy == null) priceAccuracy = Formatter.getNumberAfterDot(priceTick)

        view?.let {
            it.setBaseFeeCurrencies(symbolInfo.baseCurrencyName, symbolInfo.feeCurrencyName)
            it.setOrderbookSelectorText(AppCache.orderBookSelectorType)
            it.setAccuracyToAdapter(
                amountAccuracy,
                priceAccuracy ?: Formatter.getNumberAfterDot(priceTick),
                Formatter.getNumberAfterDot(priceTick)
            )

        }
    }


    override fun getMyOrders() {
        // Every returned order is handed to RXCache before the list is filtered down to this
        // symbol.
        compositeDisposable.add(
            App.api.getActiveSpotOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list: List<ActiveOrdersResponse> ->
                    RXCache.handleActiveOrders(list)
                    val activeOrder = ArrayList<ActiveOrdersResponse>()
                    list.forEach {
                        // Orders are kept only when their symbol exactly matches the current
                        // currency string.
                        if (it.symbol == currency) {
                            activeOrder.add(it)
                        }
                    }
                    // The view list is replaced in every case, even when no orders match. The
                    // visibility is refreshed in every case, errors included.
                    view?.setMyOrders(activeOrder)
                    view?.changeActiveOrderVisibility()
                }, {
                    view?.changeActiveOrderVisibility()
                })
        )
    }

    override fun stop() {
        // clear, unlike dispose in detachView, leaves the container usable and the background
        // thread running, so the subscribe methods can be called again.
        compositeDisposable.clear()
    }
}
