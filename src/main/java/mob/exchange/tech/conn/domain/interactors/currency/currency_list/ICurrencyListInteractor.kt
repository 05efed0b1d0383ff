/*
 * Contract for any source that returns currency responses as a list.
 */
package mob.exchange.tech.conn.domain.interactors.currency.currency_list

import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse

interface ICurrencyListInteractor {
    fun getCurrencies(): List<CurrencyResponse>
}
