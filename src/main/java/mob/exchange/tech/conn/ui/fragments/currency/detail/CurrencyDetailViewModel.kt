/*
 * Backs the currency detail screen by turning interactor callbacks into LiveData streams for the
 * UI. On construction it registers itself as the account-balance, currency-detail and API-rights
 * listener. The screen then sets currencyId and calls requestData, and results come back through
 * the override methods. Each override writes one private MutableLiveData, which is exposed through
 * a matching property; balances pass through Formatter before storage. Because every callback uses
 * LiveData.setValue, the interactor must call back on the main thread. Clearing the ViewModel
 * forwards onCleared to the interactor.
 */
package mob.exchange.tech.conn.ui.fragments.currency.detail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.domain.interactors.currency.detail.ICurrencyDetailInteractor
import mob.exchange.tech.conn.domain.models.CurrencyTransactionHistory
import mob.exchange.tech.conn.domain.models.ExchangePair
import mob.exchange.tech.conn.domain.models.common.single_event.Action
import mob.exchange.tech.conn.domain.models.margin.Account
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter

class CurrencyDetailViewModel(
    private val interactor: ICurrencyDetailInteractor
) : ViewModel(),
    ICurrencyDetailInteractor.AccountBalancesListener,
    ICurrencyDetailInteractor.CurrencyDetailListener,
    ICurrencyDetailInteractor.ApiRightsListener {

    private val _mainBalance = MutableLiveData<String>()
    private val _tradingBalance = MutableLiveData<String>()
    private val _derivativesBalance = MutableLiveData<String>()
    private val _ordersBalance = MutableLiveData<String>()
    private val _spotReservedMargin = MutableLiveData<String>()
    private val _futuresReservedMargin = MutableLiveData<String>()
    private val _isMarginEnabled = MutableLiveData<Boolean>()
    private val _isMarginForQuoteEnabled = MutableLiveData<Boolean>()
    private val _transactionHistory = MutableLiveData<List<CurrencyTransactionHistory>>()
    private val _currency = MutableLiveData<CurrencyResponse>()
    private val _exchangePairs = MutableLiveData<List<ExchangePair>>()
    private val _apiRightWithdraw = MutableLiveData<ApiRightsStateScheduler.State>()
    private val _apiRightPaymentInfo = MutableLiveData<ApiRightsStateScheduler.State>()
    private val _showError = MutableLiveData<Action>()

    /**
     * Registration happens during construction, before currencyId or requestData can be called on
     * this instance, so the results of those calls already have a receiver.
     */
    init {
        interactor.setAccountListener(this)
        interactor.setCurrencyListener(this)
        interactor.setApiRightsListener(this)
    }

    /**
     * The property setter below already compiles to a JVM method named setCurrencyId(String), so
     * this function needs a different JVM name to avoid a signature clash; calling it has the same
     * effect as assigning the property.
     */
    @JvmName("setCurrencyIdFn") fun setCurrencyId(value: String) { currencyId = value }
    /**
     * Every assignment, including one that repeats the current value, is stored and forwarded to
     * the interactor.
     */
    var currencyId: String = ""
        set(value) {
            field = value
            interactor.setCurrencyId(value)
        }

    private var mainBalanceEmpty: Boolean = false
    private var tradingBalanceEmpty: Boolean = false

    fun isMainBalanceEmpty(): Boolean {
        return (_mainBalance.value?.toDouble() ?: 0.0) == 0.0
    }

    /**
     * Same rule applied to the TRADING balance: null or a value that parses to zero counts as
     * empty.
     */
    fun isTradingBalanceEmpty(): Boolean {
        return (_tradingBalance.value?.toDouble() ?: 0.0) == 0.0
    }

    val currencyName: String
        get() = interactor.getCurrencyShortName()

    fun requestData() {
        interactor.requestData()
    }

    val mainBalance: LiveData<String> get() = _mainBalance

    val tradingBalance: LiveData<String> get() = _tradingBalance

    val derivativesBalance: LiveData<String> get() = _derivativesBalance

    val ordersBalance: LiveData<String> get() = _ordersBalance

    val spotReservedMargin: LiveData<String> get() = _spotReservedMargin

    val futuresReservedMargin: LiveData<String> get() = _futuresReservedMargin

    fun marginIsEnabled(): LiveData<Boolean> = _isMarginEnabled
    fun marginForQuoteIsEnabled(): LiveData<Boolean> = _isMarginForQuoteEnabled
    val currency: LiveData<CurrencyResponse> get() = _currency

    val apiRightWithdraw: LiveData<ApiRightsStateScheduler.State> get() = _apiRightWithdraw

    val apiRightPaymentInformation: LiveData<ApiRightsStateScheduler.State> get() =
        _apiRightPaymentInfo

    val transactionHistory: LiveData<List<CurrencyTransactionHistory>> get() =
        _transactionHistory

    val exchangePairs: LiveData<List<ExchangePair>> get() =
        _exchangePairs

    /**
     * Unlike the other streams, this is exposed as MutableLiveData, so the screen can also write
     * to it.
     */
    val showError: MutableLiveData<Action>
        get() = _showError

    /**
     * Routes one balance string to the LiveData for its account, passing it through
     * Formatter.removeEndZeros before storing; Account values without a branch here are dropped.
     */
    override fun onBalanceUpdate(account: Account, value: String) {
        when (account) {
            Account.MAIN -> {
                if (_mainBalance.value != value) {
                    _mainBalance.value = Formatter.removeEndZeros(value)
                }
            }
            Account.TRADING -> {
                if (_tradingBalance.value != value) {
                    _tradingBalance.value = Formatter.removeEndZeros(value)
                }
            }
            Account.DERIVATIVES -> {
                if (_derivativesBalance.value != value) {
                    _derivativesBalance.value = Formatter.removeEndZeros(value)
                }
            }
            Account.ORDERS -> {
                if (_ordersBalance.value != value) {
                    _ordersBalance.value = Formatter.removeEndZeros(value)
                }
            }
            Account.SPOT_RESERVED_MARGIN -> {
                if (_spotReservedMargin.value != value) {
                    _spotReservedMargin.value = Formatter.removeEndZeros(value)
                }
            }
            Account.FUTURES_RESERVED_MARGIN -> {
                if (_futuresReservedMargin.value != value) {
                    _futuresReservedMargin.value = Formatter.removeEndZeros(value)
                }
            }
            else -> {
            }
        }
    }

    override fun onCurrencyFetch(currency: CurrencyResponse) {
        _currency.value = currency
    }

    override fun onTransactionHistoryUpdate(history: List<CurrencyTransactionHistory>) {
        _transactionHistory.value = history
    }

    override fun onExchangePairsFetch(pairs: List<ExchangePair>) {
        _exchangePairs.value = pairs
    }

    override fun onMarginEnabled(marginEnabled: Boolean) {
        _isMarginEnabled.value = marginEnabled
    }

    override fun onMarginForQuoteEnabled(marginForQuoteEnabled: Boolean) {
        _isMarginForQuoteEnabled.value = marginForQuoteEnabled
    }

    /**
     * The error is handed to ErrorWrapper, and a new Action(true) is set on showError, so
     * observers are notified once for each error, even when errors repeat.
     */
    override fun onError(error: Throwable) {
        ErrorWrapper.onError(error)
        _showError.value = Action(true)
    }

    /**
     * Only WITHDRAW and PAYMENT_INFORMATION are tracked. A state equal to the current one is
     * skipped, so observers are not notified again for identical updates.
     */
    override fun onApiRightUpdate(
        apiRight: ApiRightsStateScheduler.ApiRights,
        state: ApiRightsStateScheduler.State
    ) {
        when (apiRight) {
            ApiRightsStateScheduler.ApiRights.WITHDRAW -> {
                if (state != _apiRightWithdraw.value) {
                    _apiRightWithdraw.value = state
                }
            }
            ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION -> {
                if (state != _apiRightPaymentInfo.value) {
                    _apiRightPaymentInfo.value = state
                }
            }
            else -> {
            }
        }
    }

    /**
     * Runs the base cleanup first, then passes the end of this ViewModel's life on to the
     * interactor.
     */
    override fun onCleared() {
        super.onCleared()

        interactor.onCleared()
    }
}
