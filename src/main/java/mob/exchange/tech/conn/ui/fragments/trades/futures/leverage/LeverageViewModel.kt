/*
 * Computes what a futures leverage dialog shows from the chosen leverage, a configuration with
 * limit parameters, and the live margin account. setup() stores the symbol and config and applies
 * the starting leverage. start() registers a listener, and account updates arrive through it. Each
 * leverage change or account update runs setupState(), which recomputes the leverage state,
 * maximum position and buying power and posts them to LiveData. The free balance used throughout
 * is the margin balance minus the balance held by orders minus the required balance.
 */
package mob.exchange.tech.conn.ui.fragments.trades.futures.leverage

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import mob.exchange.tech.conn.data.network.rest.dto.ConfigResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.domain.interactors.margin.leverage.ILeverageInteractor
import mob.exchange.tech.conn.domain.interactors.trading.exchange.IExchangeInteractor
import mob.exchange.tech.conn.ui.fragments.margin.transfer.MarginAccountType.Derivatives
import mob.exchange.tech.conn.ui.fragments.trades.futures.leverage.LeverageDialogField.Empty
import mob.exchange.tech.conn.ui.fragments.trades.futures.leverage.LeverageDialogField.Unlimited
import mob.exchange.tech.conn.ui.fragments.trades.futures.leverage.LeverageDialogField.Value
import mob.exchange.tech.conn.utils.Formatter

class LeverageViewModel(private val exchangeInteractor: IExchangeInteractor,
                        private val leverageInteractor: ILeverageInteractor) : ViewModel()
{

    companion object {

        /**
         * Fixed symbols with a dot decimal separator and space grouping keep the output the same
         * on every device locale.
         */
        private val formatSymbols = DecimalFormatSymbols(Locale.ENGLISH)
                .apply {
                    decimalSeparator = '.'
                    groupingSeparator = ' '
                }

        /**
         * Always four decimals, e.g. 1234.5 becomes "1 234.5000".
         */
        private val buyingPowerFormat = DecimalFormat("#,##0.0000", formatSymbols)
        /**
         * Used with rounded integers, e.g. 100000 becomes "100 000".
         */
        private val positionFormat = DecimalFormat("###,###.#", formatSymbols)

    }

    /**
     * Starts as Empty so observers show a blank field until the first computation.
     */
    private val maxPositionData = MutableLiveData<LeverageDialogField>(Empty)
    private val buyingPowerData = MutableLiveData<LeverageDialogField>(Empty)
    private val stateData = MutableLiveData<State>()

    private var account: Account? = null
    private var config: ConfigResponse? = null
    private var leverage: Int? = null
    /**
     * Stays 0 when the config or its maxInitialLeverage is missing; any leverage then clamps to 0
     * and the maximum position shows Empty.
     */
    private var maxLeverage: Int = 0

    private var symbolId: String = ""

    val maxPosition: LiveData<LeverageDialogField>
        get() = maxPositionData

    val buyingPower: LiveData<LeverageDialogField>
        get() = buyingPowerData

    val state: LiveData<State>
        get() = stateData

    /**
     * Must run before start(), because start() hands symbolId to the interactor.
     */
    fun setup(symbolId: String, leverage: Int, config: ConfigResponse?)
    {

        this.symbolId = symbolId
        this.config = config
        this.maxLeverage = config?.maxInitialLeverage?.toInt() ?: 0

        this.setLeverage(leverage)

    }

    fun setLeverage(leverage: Int?)
    {

        // Compares the raw argument with the stored, already clamped value; an equal value skips
        // the recomputation.
        if(this.leverage == leverage)
            return

        // Clamps to maxLeverage, e.g. 150 with a maximum of 100 stores 100; null stays null.
        this.leverage = leverage?.let { min(it, this.maxLeverage) }
        this.setupState()

    }

    fun start()
    {

        leverageInteractor.setListener(object: ILeverageInteractor.Listener
        {

            override fun onMarginAccountUpdate(account: Account?)
            {
                this@LeverageViewModel.account = account
                this@LeverageViewModel.setupState()
            }

        })

        leverageInteractor.setType(Derivatives)
        leverageInteractor.setSymbolId(this.symbolId)
        leverageInteractor.subscribe()
    }

    fun getSymbol(): String
    {

        val symbol = exchangeInteractor.getSymbol(symbolId) ?: return ""

        return "${symbol.baseCurrencyName}/${Formatter.removePerp(symbol.quoteCurrencyName)}"

    }

    fun stop()
    {

        leverageInteractor.unsubscribe()

    }

    /**
     * postValue can be called from the account listener on any thread, and LiveData delivers the
     * latest posted value on the main thread.
     */
    private fun setupState()
    {

        stateData.postValue(State(leverage, getMaxBuyingPowerLeverage()))
        maxPositionData.postValue(getMaxPositionText())
        buyingPowerData.postValue(getBuyingPowerText())

    }

    /**
     * Example: limitBase 1000, free balance 10 and limitPower 1 give 100^0.5 = 10. Returns null
     * when the account, config or either limit is missing, or when the free balance is zero or
     * negative.
     */
    private fun getMaxBuyingPowerLeverage(): Double?
    {

        val account = account
                ?: return null

        val config = this.config
                ?: return null

        val limitBase = config.limitBase

                ?: return null

        val limitPower = config.limitPower
                ?: return null

        val marginBalance = BigDecimal(account.marginBalance)
            .subtract(BigDecimal(account.marginBalanceOrders))
            .subtract(BigDecimal(account.marginBalanceRequired))

        // (limitBase / freeBalance) ^ (1 / (limitPower + 1))
        return if(marginBalance > BigDecimal.ZERO)
            (limitBase / marginBalance.toDouble()).pow(1 / (limitPower + 1))
        else
            null

    }

    /**
     * The maximum position is limitBase / leverage^limitPower, rounded to an integer; a leverage
     * at or below unlimitedThreshold shows Unlimited. Example: limitBase 1000000, limitPower 1 and
     * leverage 10 give "100 000" plus the quote currency. Missing limits default to 0.0, so a zero
     * threshold never gives Unlimited for a positive leverage, and a zero base shows "0".
     */
    private fun getMaxPositionText(): LeverageDialogField
    {

        val leverage = leverage
                ?: return Empty

        // Catches zero or negative leverage, including the clamp to a missing maxLeverage.
        if(leverage <= 0)
            return Empty

        val config = config
                ?: return Empty

        val symbol = exchangeInteractor.getSymbol(this.symbolId)
                        ?: return Empty

        val limitBase        = config.limitBase          ?: 0.0
        val limitPower       = config.limitPower         ?: 0.0
        val unlimitThreshold = config.unlimitedThreshold ?: 0.0

        return if(leverage <= unlimitThreshold)
                    Unlimited
               else
               {

                   val maxPosition = limitBase / leverage.toDouble().pow(limitPower)
                   val quoteCurrency = Formatter.removePerp(symbol.quoteCurrencyName)

                   Value("${positionFormat.format(maxPosition.roundToInt())} $quoteCurrency")

               }

    }

    /**
     * Buying power is the free balance times the smaller of the chosen leverage and the truncated
     * maximum buying power leverage. Example: free balance 10 and a maximum of 10.7, truncated to
     * 10, with leverage 20 give 100, shown as "100.0000". The result is Empty whenever the maximum
     * is null, so a non-positive free balance shows nothing.
     */
    private fun getBuyingPowerText(): LeverageDialogField
    {

        val account = account
                ?: return Empty
        val leverage = leverage
                ?: return Empty
        val maxBuyingPowerLeverage = getMaxBuyingPowerLeverage()
                ?: return Empty
        val maxBuyingPowerLeverageInt = maxBuyingPowerLeverage.toInt()

        val symbol = exchangeInteractor.getSymbol(symbolId)

                    ?: return Empty

        val marginBalance = BigDecimal(account.marginBalance)
            .subtract(BigDecimal(account.marginBalanceOrders))
            .subtract(BigDecimal(account.marginBalanceRequired))
            .toDouble()


        val buyingPower = marginBalance * min(maxBuyingPowerLeverageInt, leverage)
        val quoteCurrency = Formatter.removePerp(symbol.quoteCurrencyName)

        return Value("${buyingPowerFormat.format(buyingPower)} $quoteCurrency")

    }

    /**
     * Holds the clamped leverage and the maximum buying power leverage, or null when that cannot
     * be computed.
     */
    class State(val leverage: Int?, val maxBuyingPowerLeverage: Double?)

}
