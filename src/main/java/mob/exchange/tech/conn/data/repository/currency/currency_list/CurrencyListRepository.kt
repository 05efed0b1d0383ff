/*
 * Serves currency descriptions and balances directly from RXCache, behind ICurrencyListRepository,
 * with no filtering and no network access.
 */
package mob.exchange.tech.conn.data.repository.currency.currency_list

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse

class CurrencyListRepository : ICurrencyListRepository {
    /**
     * The nullable result lets callers handle a currency that RXCache cannot supply.
     */
    override fun getCurrency(currency: String): CurrencyResponse? = RXCache.getCurrency(currency)

    override fun getAllCurrencies(): List<CurrencyResponse> = RXCache.allCurrencies

    override fun getBalances(): List<BalanceResponse> = RXCache.getBalances()
}
