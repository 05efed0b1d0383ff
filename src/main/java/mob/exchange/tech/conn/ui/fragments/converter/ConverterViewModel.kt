/*
 * Drives a currency conversion screen. The view calls setData with a source symbol and a list of
 * target symbols. The interactor then reports balances, API rights, conversion results and errors
 * back through the listener callbacks, and those results land in LiveData that the view observes.
 * The source symbol stored by setData is shared state, and handleSelectedCurrency and
 * convertCurrencies do nothing until it is set. The amount is checked here before the interactor
 * is asked to convert.
 */
package mob.exchange.tech.conn.ui.fragments.converter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import java.math.BigDecimal
import kotlin.math.min

import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.domain.interactors.currency.converter.IConverterInteractor
import mob.exchange.tech.conn.domain.models.common.single_event.Action
import mob.exchange.tech.conn.domain.models.common.single_event.OneTimeData
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter

class ConverterViewModel(
  private val interactor: IConverterInteractor,
) : ViewModel(),
    IConverterInteractor.AccountBalancesListener,
    IConverterInteractor.ApiRightsListener,
    IConverterInteractor.ConvertListener {

    private val _state = MutableLiveData<State>()
    private val _selectedAmount = MutableLiveData<String>()
    private val _availableAmount = MutableLiveData<String>()
    private val _showError = MutableLiveData<Action>()
    private val _showValidationError = MutableLiveData<Any>()
    private val _showSuccess = MutableLiveData<OneTimeData<String>>()
    private val _apiRightPaymentInfo = MutableLiveData<ApiRightsStateScheduler.State>()

    private var symbol: String? = null
    private var conversionSymbols = emptyList<String>()

    val showError: MutableLiveData<Action> get() = _showError
    val showSuccess: MutableLiveData<OneTimeData<String>> get() = _showSuccess
    val showValidationError: MutableLiveData<Any> get() = _showValidationError
    val selectedAmount: LiveData<String> get() = _selectedAmount
    val availableAmount: LiveData<String> get() = _availableAmount
    val state: LiveData<State> get() = _state
    val apiRightPaymentInformation: LiveData<ApiRightsStateScheduler.State> get() = _apiRightPaymentInfo

    /**
     * All three listeners are pointed at this instance before any request is made, so callbacks
     * caused by requestData in setData reach it.
     */
    init {
        interactor.setAccountListener(this)
        interactor.setApiRightsListener(this)
        interactor.setConvertListener(this)
    }

    /**
     * The number of decimals shown is the smaller of the two currencies' transfer precisions,
     * counted after trailing zeros are stripped. For example, precisions 0.00010 and 0.01 give
     * counts 4 and 2, so State gets 2.
     */
    fun handleSelectedCurrency(currency: String) {
        // Ignored until setData has stored a source symbol.
        symbol?.let { symbol ->
            // Number of decimal places in each currency's transfer precision
            val symbolDropZerosCount = BigDecimal(
                interactor.getPrecisionTransfer(symbol).toString()
            )
                .stripTrailingZeros().toPlainString().split(".").getOrNull(1)?.length ?: 0

            val selectedSymbolDropZerosCount = BigDecimal(
                interactor.getPrecisionTransfer(currency).toString()
            )
                .stripTrailingZeros().toPlainString().split(".").getOrNull(1)?.length ?: 0

            // A precision with no fractional part, such as 1, counts as 0 because the split yields
            // only one piece.
            _state.value = State(currency, min(symbolDropZerosCount, selectedSymbolDropZerosCount))
        }
    }

    /**
     * Falls back to an empty string when no balance has arrived yet.
     */
    fun setDefaultAmount() {
        _selectedAmount.value = _availableAmount.value ?: ""
    }

    /**
     * The symbol is stored before data is requested so that balance callbacks pass the symbol
     * check in onBalanceUpdate. The first target is preselected afterwards because
     * handleSelectedCurrency needs the symbol.
     */
    fun setData(symbol: String, conversionSymbols: List<String>) {
        this.symbol = symbol
        this.conversionSymbols = conversionSymbols
        interactor.setCurrencies(symbol)
        interactor.requestData()
        conversionSymbols.firstOrNull()?.let {
            handleSelectedCurrency(it)
        }
    }

    /**
     * Does nothing when the symbol or target is missing or the amount does not parse. For example,
     * with an available amount of "10.5", an amount of "11" or "0" raises a validation error and
     * "10.5" converts. A missing or unparsable balance counts as 0.0. The original amount string
     * is what the interactor receives.
     */
    fun convertCurrencies(amount: String) {
        val symbol = symbol
        val selectedCurrency = _state.value?.selectedCurrency
        val availableAmount = _availableAmount.value?.toDoubleOrNull() ?: 0.0

        if (symbol != null && selectedCurrency != null) {
            val amountDouble = amount.toDoubleOrNull()
            if (amountDouble != null) {
                if (amountDouble > 0 && amountDouble <= availableAmount) {
                    interactor.convert(selectedCurrency, amount)
                } else {
                    // clearTransferError resets this back to null.
                    _showValidationError.value = Any()
                }
            }
        }
    }

    fun clearTransferError() {
        _showValidationError.value = null
    }

    /**
     * Balances for other symbols are ignored. The available amount is stored after removeEndZeros,
     * while the selected amount takes the raw value only while it is still null, so later updates
     * do not overwrite it.
     */
    override fun onBalanceUpdate(symbol: String, value: String) {
        if (this.symbol == symbol) {
            if (_availableAmount.value != value) {
                _availableAmount.value = Formatter.removeEndZeros(value)
            }

            if (_selectedAmount.value == null) {
                _selectedAmount.value = value
            }
        }
    }

    override fun onApiRightUpdate(
        apiRight: ApiRightsStateScheduler.ApiRights,
        state: ApiRightsStateScheduler.State
    ) {
        // Only PAYMENT_INFORMATION is tracked, and the value is set only when the state changes,
        // so identical repeats cause no notification.
        if (apiRight == ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION
            && _apiRightPaymentInfo.value != state
        ) {
            _apiRightPaymentInfo.value = state
        }
    }

    override fun onConvert(fromSymbol: String, toSymbol: String, value: String) {
        // Success carries only the target symbol, wrapped in OneTimeData.
        _showSuccess.value = OneTimeData(toSymbol)
    }

    override fun onError(error: Throwable) {
        // The error goes to ErrorWrapper first, and then the view is signalled through an Action.
        ErrorWrapper.onError(error)
        _showError.value = Action(true)
    }

    override fun onCleared() {
        super.onCleared()
        interactor.onCleared()
    }

    /**
     * The chosen target currency and the number of fraction digits allowed for the amount, as
     * computed in handleSelectedCurrency.
     */
    class State(
        val selectedCurrency: String,
        val digitsAfterZero: Int
    )
}
