/*
 * Holds the state of a futures trading screen as LiveData, fed by several interactors through
 * listener callbacks. Setting symbolId passes the symbol to the exchange interactor and decides
 * whether trading is available, based on whether the symbol is in the cached futures symbol map.
 * start() installs the listeners and starts the interactors only when trading is available, and
 * stop() tears them down. requestData() loads the symbol's config and uses its maximum initial
 * leverage as a default selection. Later margin-pair updates replace that default with the
 * account's leverage and decide once whether to show the futures guide or its dialog.
 */
package mob.exchange.tech.conn.ui.fragments.trades.futures

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.ConfigResponse
import mob.exchange.tech.conn.data.network.rest.dto.FuturesInfoResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.data.repository.trading.config.IConfigRepository
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.data.storage.prefs.PreferencesManager
import mob.exchange.tech.conn.domain.interactors.currency.detail.ICurrencyDetailInteractor
import mob.exchange.tech.conn.domain.interactors.futuresInfo.IFuturesInfoInteractor
import mob.exchange.tech.conn.domain.interactors.margin.leverage.ILeverageInteractor
import mob.exchange.tech.conn.domain.interactors.trading.exchange.IExchangeInteractor
import mob.exchange.tech.conn.domain.models.common.single_event.Action
import mob.exchange.tech.conn.domain.models.margin.MarginPair
import mob.exchange.tech.conn.domain.models.order.OrderTypeSettings
import mob.exchange.tech.conn.ui.fragments.margin.transfer.MarginAccountType
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter

class FuturesExchangeViewModel(
    private val interactor: IExchangeInteractor,
    private val leverageInteractor: ILeverageInteractor,
    private val currencyDetailInteractor: ICurrencyDetailInteractor,
    private val futuresInfoInteractor: IFuturesInfoInteractor,
    private val configRepository: IConfigRepository,
    private val prefs: PreferencesManager
) : ViewModel(), ICurrencyDetailInteractor.ApiRightsListener {

    /**
     * Gives the setter a distinct JVM name, because a plain setSymbolId function would clash with
     * the setter that Kotlin generates for the symbolId property.
     */
    @JvmName("setSymbolIdFn") fun setSymbolId(value: String) { symbolId = value }
    /**
     * The setter writes tradingAvailable with setValue, so it must run on the main thread and
     * before start(), which returns early unless that flag is true.
     */
    var symbolId = ""
        set(value) {
            field = value
            interactor.setSymbol(value)
            tradingAvailable.value = RXCache.futuresSymbols.containsKey(value)
        }

    private val disposable = CompositeDisposable()

    private val marginPair = MutableLiveData<MarginPair>()
    private val priceData = MutableLiveData<String>()
    private val priceChangingData = MutableLiveData<Double>()
    private val positionIsOpen = MutableLiveData<Boolean>()
    private val tradingAvailable = MutableLiveData<Boolean>()
    private val high = MutableLiveData<Double>()
    private val low = MutableLiveData<Double>()
    private val orderType = MutableLiveData<OrderTypeSettings>(OrderTypeSettings())
    private val favorite = MutableLiveData<Boolean>()
    private val derivativesBalance = MutableLiveData<Double>()
    private val errorData = MutableLiveData<Action>()
    private val apiRightWithdraw = MutableLiveData<ApiRightsStateScheduler.State>()
    private val isShowFuturesGuide = MutableLiveData<Boolean>()
    /**
     * The dialog is shown at first only when the stored preference allows it and it has not been
     * shown in this session.
     */
    private val isShowFuturesGuideDialog = MutableLiveData(prefs.guideFutureDialogShow && !prefs.guideFutureDialogShowedInThisSession)
    /**
     * The Int is the leverage; the Boolean is false only when the value is the default taken from
     * the config, and true when it comes from the user or from a margin-pair update.
     */
    private val selectedLeverage = MutableLiveData<Pair<Int,Boolean>>()
    private val config = MutableLiveData<ConfigResponse>()
    private val info = MutableLiveData<FuturesInfoResponse>()

    init {
        currencyDetailInteractor.setApiRightsListener(this)
    }

    val userIsLogged: Boolean get() = Settings.isLogin()

    /**
     * Loads currency details and fetches the config for the current symbol off the main thread;
     * failures are only printed.
     */
    fun requestData() {
        currencyDetailInteractor.requestData()
        disposable.add(configRepository.getConfigs(setOf(symbolId)).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // If no entry matches the current symbol, the callback ends without changing
                // config or leverage.
                val result = it.values.firstOrNull{item-> item.symbol==symbolId} ?: return@subscribe
                config.postValue(result)

                // A missing maximum becomes 0, so no default is set; for example, a maximum of 20
                // with no prior selection gives Pair(20, false).
                val maxLeverage = result.maxInitialLeverage?.toInt() ?: 0
                // A default is set only when nothing is selected yet, so it never replaces a
                // leverage chosen by the user or reported by the account.
                if (selectedLeverage.value == null && maxLeverage>0) {
                    selectedLeverage.value = Pair(maxLeverage,false)
                }

            }, {
                print(it)
            })
        )
    }

    /**
     * clear() disposes the current subscriptions but keeps the container usable, so requestData
     * can be called again afterwards.
     */
    fun release() {
        disposable.clear()
    }


    fun getTradingAvailable(): LiveData<Boolean> = tradingAvailable
    fun getInfo(): LiveData<FuturesInfoResponse> = info
    fun getMarginPair(): LiveData<MarginPair> = marginPair
    val price: LiveData<String> get() = priceData
    fun getLow(): LiveData<Double> = low
    fun getHigh(): LiveData<Double> = high
    val priceChanging: LiveData<Double> get() = priceChangingData
    fun getFavorite(): LiveData<Boolean> = favorite
    val error: LiveData<Action> get() = errorData
    val positionVisibility: LiveData<Boolean> get() = positionIsOpen
    fun getOrderType(): LiveData<OrderTypeSettings> = orderType
    fun getDerivativesBalance(): LiveData<Double> = derivativesBalance
    fun getApiRightWithdraw(): LiveData<ApiRightsStateScheduler.State> = apiRightWithdraw
    fun isShowGuide(): LiveData<Boolean> = isShowFuturesGuide
    fun getSelectedLeverage(): LiveData<Pair<Int,Boolean>> = selectedLeverage
    fun isShowGuideDialog(): LiveData<Boolean> = isShowFuturesGuideDialog
    fun getConfig(): LiveData<ConfigResponse> = config


    /**
     * A null value counts as not favorite, so the first click marks the symbol as favorite; the
     * interactor is told before the UI state changes.
     */
    fun favoriteIsClicked() {
        val state = favorite.value != true
        interactor.changeFavorite(state)
        favorite.value = state
    }

    /**
     * Listeners are set in subscribe() before the interactors are started, so their first
     * emissions have a receiver; low and high are seeded from the cached ticker, with 0.0 when no
     * ticker is cached.
     */
    fun start() {
        if (tradingAvailable.value != true) return

        subscribe()

        futuresInfoInteractor.setSymbolId(symbolId)
        futuresInfoInteractor.subscribe()

        leverageInteractor.setSymbolId(symbolId)
        leverageInteractor.setType(MarginAccountType.Derivatives)
        leverageInteractor.subscribe()

        interactor.startListeningDerivatives()
        favorite.value = interactor.symbolIsFavorite()

        low.postValue(RXCache.getTicker(symbolId)?.low ?: 0.0)
        high.postValue(RXCache.getTicker(symbolId)?.high ?: 0.0)
    }

    /**
     * Unlike start(), this runs whatever the value of tradingAvailable is; the Rx subscriptions
     * from requestData are cleared separately by release().
     */
    fun stop() {
        futuresInfoInteractor.unsubscribe()
        interactor.setListener(null)
        interactor.stopListening()
        leverageInteractor.unsubscribe()
    }


    /**
     * Marks the value as user-chosen and forwards it to the leverage interactor; postValue
     * delivers it asynchronously.
     */
    fun setSelectedLeverage(leverage: Int) {
        selectedLeverage.postValue(Pair(leverage,true))
        leverageInteractor.changeLeverage(leverage)
    }
    fun setOrderType(orderType: OrderTypeSettings) {
        this.orderType.value = orderType
    }

    fun setGuideShowed() {
        isShowFuturesGuide.value = false
    }

    /**
     * Stops the guide view from ever showing again, shows the dialog in later sessions only if the
     * user asked for it, and suppresses it for the rest of this session.
     */
    fun setGuideViewShowed(isShowDialogNextTime:Boolean) {
        prefs.guideFutureShow = false
        prefs.guideFutureDialogShow = isShowDialogNextTime
        prefs.guideFutureDialogShowedInThisSession = true
        isShowFuturesGuideDialog.value = false
    }


    /**
     * Shows the pair as base/quote after Formatter.removePerp is applied to the quote name, or an
     * empty string if the symbol is unknown.
     */
    val symbol get() =
        interactor.getSymbol(symbolId)?.let {
            "${it.baseCurrencyName}/${Formatter.removePerp(it.quoteCurrencyName)}"
        } ?: ""
    val quoteCurrency get() = interactor.getSymbol(symbolId)?.let { Formatter.removePerp(it.quoteCurrencyName) } ?: ""
    val quoteDepositAvailability get() = interactor.getQuoteDepositAvailability()
    /**
     * Unlike the two getters above, this calls getSymbol() without the id and falls back to
     * "USDT".
     */
    val quoteCurrencyId get() = interactor.getSymbol()?.quoteCurrencyId ?: "USDT"



    /**
     * Runs on every margin-pair update but acts at most once, while the guide flag is unset and
     * the preference allows it. For example, a balance of "12.5" opens the dialog and clears the
     * preference, while "0" or unparsable text shows the guide.
     */
    private fun showGuideIfNeeded(pair: MarginPair) {
        val balance = pair.marginBalance.toDoubleOrNull() ?: 0.0
        val position = balance > 0.0
        if (isShowFuturesGuide.value==null && prefs.guideFutureShow) {
            if (position) {
                // With a positive margin balance the dialog is shown instead of the guide
                prefs.guideFutureShow = false
                isShowFuturesGuideDialog.value = true

            } else {
                isShowFuturesGuide.value = true
            }
        }
    }


    private fun subscribe() {
        interactor.setListener(object : IExchangeInteractor.ExchangeListener {
            override fun onMarginPairUpdate(pair: MarginPair) {
                // Skips equal values so observers are not notified again for an unchanged pair.
                if (marginPair.value != pair) {
                    marginPair.value = pair
                }

                // Zero or non-numeric leverage leaves the selection untouched; a positive value
                // replaces it, even one the user chose.
                val leverage = pair.leverage.toIntOrNull() ?: 0
                if (leverage>0) {
                    selectedLeverage.value = Pair(leverage,true)
                }

                showGuideIfNeeded(pair)
            }

            override fun onPositionOpened(isOpen: Boolean) {
                positionIsOpen.value = isOpen
            }

            override fun onPriceChanged(currentPrice: Double, priceChanging: Double) {
                // Parsing the double's string form rounds the decimal digits as shown; for
                // example, 1.005 becomes 1.01, whereas BigDecimal(1.005) would round to 1.00.
                priceChangingData.value = BigDecimal(priceChanging.toString()).setScale(2, RoundingMode.HALF_UP).toDouble()
                priceData.value = FuturesExchangeFragment.formatPrice(currentPrice)
            }

            override fun onDerivativesBalanceUpdate(balance: Double) {
                derivativesBalance.value = balance
            }

            // The error is reported through ErrorWrapper first, then signalled to the UI as a
            // one-off Action.
            override fun onError(exception: Throwable) {
                ErrorWrapper.onError(exception)
                errorData.value = Action(true)
            }

            // Ticker updates use postValue, unlike the other callbacks, so they can arrive from
            // any thread.
            override fun onTick(ticker: Ticker) {
                high.postValue(ticker.high)
                low.postValue(ticker.low)
            }

            override fun onTradingBalanceUpdate(balance: Double) {
            }
        })

        futuresInfoInteractor.setListener(object : IFuturesInfoInteractor.Listener {
            // Null responses are ignored, so the last info shown stays in place.
            override fun onFuturesInfoUpdate(response: FuturesInfoResponse?) {
                response?.let {
                   info.postValue(response)
                }
            }



        })

    }

    /**
     * Only the withdraw right is tracked; other rights and unchanged states are ignored.
     */
    override fun onApiRightUpdate(apiRight: ApiRightsStateScheduler.ApiRights, state: ApiRightsStateScheduler.State) {
        if (apiRight == ApiRightsStateScheduler.ApiRights.WITHDRAW && apiRightWithdraw.value != state) {
            apiRightWithdraw.value = state
        }
    }

}
