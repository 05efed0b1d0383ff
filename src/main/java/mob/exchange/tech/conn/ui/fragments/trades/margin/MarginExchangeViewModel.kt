/*
 * Backs a margin trading screen by turning exchange interactor callbacks into LiveData for the
 * margin pair, price, price change, open position, balances and errors, along with favorite and
 * order-type state. setSymbolId() selects the symbol on the interactor and uses the cached symbol
 * list to decide whether margin trading is available. start() subscribes and starts spot listening
 * only when it is, so setSymbolId() must run first. stop() detaches the listener and stops
 * listening. The callbacks write through setValue, which LiveData allows only on the main thread.
 */
package mob.exchange.tech.conn.ui.fragments.trades.margin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.math.BigDecimal
import java.math.RoundingMode
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.interactors.trading.exchange.IExchangeInteractor
import mob.exchange.tech.conn.domain.models.common.single_event.Action
import mob.exchange.tech.conn.domain.models.margin.MarginPair
import mob.exchange.tech.conn.domain.models.order.OrderTypeSettings
import mob.exchange.tech.conn.ui.fragments.trades.futures.FuturesExchangeFragment
import mob.exchange.tech.conn.utils.ErrorWrapper

class MarginExchangeViewModel(private val interactor: IExchangeInteractor): ViewModel()
{

    private val marginPairData           = MutableLiveData<MarginPair>()
    private val priceData                = MutableLiveData<String>()
    private val priceChangingData        = MutableLiveData<Double>()

    private val positionIsOpenData       = MutableLiveData<Boolean>()
    private val tradingAvailableData     = MutableLiveData<Boolean>()
    private val orderTypeData            = MutableLiveData(OrderTypeSettings())

    private val favoriteData             = MutableLiveData<Boolean>()

    private val derivativesBalanceData   = MutableLiveData<Double>()
    private val tradingBalanceData       = MutableLiveData<Double>()

    private val errorData                = MutableLiveData<Action>()

    private var symbolId: String = ""

    fun setSymbolId(value: String)
    {

        this.symbolId = value
        interactor.setSymbol(symbolId)

        // False when the symbol is not in the cache or its marginTrading flag is null or false.
        tradingAvailableData.value = (RXCache.symbols[symbolId])?.marginTrading == true

    }

    val userIsLogged: Boolean
        get() = Settings.isLogin()

    fun getSymbolId() = symbolId

    val marginPair: LiveData<MarginPair> get() = marginPairData

    val price: LiveData<String> get() = priceData

    val tradingAvailable: LiveData<Boolean> get() = tradingAvailableData

    val priceChanging: LiveData<Double> get() = priceChangingData

    val favorite: LiveData<Boolean> get() = favoriteData

    val error: LiveData<Action> get() = errorData

    val positionVisibility: LiveData<Boolean> get() = positionIsOpenData

    val orderType: LiveData<OrderTypeSettings> get() = orderTypeData

    val tradingBalance: LiveData<Double> get() = tradingBalanceData

    fun favoriteIsClicked()
    {

        // An unset value counts as false, so the first click marks the symbol as a favorite; the
        // interactor is told before the LiveData changes.
        val value = !(favoriteData.value ?: false)
        interactor.changeFavorite(value)
        favoriteData.value = value

    }

    fun start()
    {

        // Without margin trading, nothing is subscribed and favorite stays unset.
        if(tradingAvailableData.value == true)
        {

            subscribe()

            interactor.startListeningSpot()

            favoriteData.value = interactor.symbolIsFavorite()

        }

    }

    fun stop()
    {

        // Removes the listener set in subscribe() before stopping, so its LiveData writes end with
        // the screen.
        interactor.setListener(null)
        interactor.stopListening()

    }

    fun setOrderType(orderType: OrderTypeSettings)
    {

        orderTypeData.value = orderType

    }

    val symbol: String get()
    {

        val symbol = interactor.getSymbol() ?: return ""

        return "${symbol.baseCurrencyName}/${symbol.quoteCurrencyName}"

    }

    val quoteDepositAvailability get() = interactor.getQuoteDepositAvailability()
    /**
     * Falls back to "USDT" when no symbol is selected.
     */
    val quoteCurrencyId get() = interactor.getSymbol()?.quoteCurrencyId ?: "USDT"

    private fun subscribe()
    {

        interactor.setListener(object : IExchangeInteractor.ExchangeListener
        {

            override fun onMarginPairUpdate(pair: MarginPair)
            {

                // Equal pairs are skipped so observers are not notified again by repeated
                // identical updates; what counts as equal comes from MarginPair's equals.
                if(marginPairData.value != pair)
                    marginPairData.value = pair

            }

            override fun onPositionOpened(isOpen: Boolean)
            {
                positionIsOpenData.value = isOpen
            }

            override fun onPriceChanged(currentPrice: Double, priceChanging: Double)
            {

                // Going through the string form rounds the decimal that is shown rather than the
                // double's binary expansion, e.g. 2.345 becomes 2.35 with HALF_UP.
                priceChangingData.value = BigDecimal(priceChanging.toString()).setScale(2, RoundingMode.HALF_UP).toDouble()
                priceData.value         = FuturesExchangeFragment.formatPrice(currentPrice)

            }

            override fun onTradingBalanceUpdate(balance: Double)
            {

                tradingBalanceData.value = balance

            }

            override fun onDerivativesBalanceUpdate(balance: Double)
            {

                derivativesBalanceData.value = balance

            }

            override fun onTick(ticker: Ticker) {}

            override fun onError(error: Throwable)
            {

                ErrorWrapper.onError(error)
                // Each error posts a new Action(true) after ErrorWrapper has handled it, so
                // observers are notified even when errors repeat.
                errorData.value = Action      (true)

            }

        })

    }

}
