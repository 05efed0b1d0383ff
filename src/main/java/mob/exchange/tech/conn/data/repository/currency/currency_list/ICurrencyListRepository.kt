/*
 * Contract for reading the currency list, a single currency and the balances; getCurrency may
 * return null.
 */
package mob.exchange.tech.conn.data.repository.currency.currency_list

import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse

interface ICurrencyListRepository {
    fun getAllCurrencies(): List<CurrencyResponse>
    fun getCurrency(currency: String): CurrencyResponse?
    fun getBalances(): List<BalanceResponse>
}
