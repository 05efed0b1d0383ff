/*
 * Declares the contract for a currency detail data source. A caller sets the currency id and
 * registers listeners for currency details, account balances and API rights, then calls
 * requestData; onCleared is the closing call. Results and failures come back only through the
 * listener callbacks, since requestData returns nothing.
 */
package mob.exchange.tech.conn.domain.interactors.currency.detail

import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.domain.models.CurrencyTransactionHistory
import mob.exchange.tech.conn.domain.models.ExchangePair
import mob.exchange.tech.conn.domain.models.margin.Account

interface ICurrencyDetailInteractor {

    fun getCurrencyShortName(): String

    /**
     * Both of these setters accept null, so a caller can detach a listener; setApiRightsListener
     * does not accept null.
     */
    fun setCurrencyListener(listener: CurrencyDetailListener?)
    fun setAccountListener(listener: AccountBalancesListener?)
    fun setApiRightsListener(listener: ApiRightsListener)
    fun setCurrencyId(currencyId: String)
    fun requestData()
    fun onCleared()

    interface CurrencyDetailListener {
        fun onMarginEnabled(enabled: Boolean)
        fun onMarginForQuoteEnabled(enabled: Boolean)
        fun onExchangePairsFetch(pairs: List<ExchangePair>)
        fun onTransactionHistoryUpdate(data: List<CurrencyTransactionHistory>)
        fun onCurrencyFetch(currencyResponse: CurrencyResponse)
        // Each listener has its own onError, so currency failures and balance failures reach
        // different receivers.
        fun onError(error: Throwable)
    }

    interface AccountBalancesListener {
        fun onBalanceUpdate(account: Account, value: String)
        fun onError(error: Throwable)
    }

    interface ApiRightsListener {
        fun onApiRightUpdate(type: ApiRightsStateScheduler.ApiRights, state: ApiRightsStateScheduler.State)
    }
}
