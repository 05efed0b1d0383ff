/*
 * Contract for the currency converter: callers set a source symbol and listeners, call requestData
 * to start updates and onCleared to stop them, and get results only through the three callback
 * interfaces.
 */
package mob.exchange.tech.conn.domain.interactors.currency.converter

import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler

interface IConverterInteractor {
    fun getPrecisionTransfer(symbol: String): Double

    fun setCurrencies(symbol: String)

    fun setAccountListener(listener: AccountBalancesListener)
    fun setApiRightsListener(listener: ApiRightsListener)
    fun setConvertListener(listener: ConvertListener)

    /**
     * Converts from the symbol given to setCurrencies.
     */
    fun convert(toSymbol: String, amount: String)

    fun requestData()
    fun onCleared()

    interface AccountBalancesListener {
        fun onBalanceUpdate(symbol: String, value: String)
        fun onError(error: Throwable)
    }

    interface ConvertListener {
        fun onConvert(fromSymbol: String, toSymbol: String, value: String)
        fun onError(error: Throwable)
    }

    interface ApiRightsListener {
        fun onApiRightUpdate(apiRight: ApiRightsStateScheduler.ApiRights, state: ApiRightsStateScheduler.State)
    }
}
