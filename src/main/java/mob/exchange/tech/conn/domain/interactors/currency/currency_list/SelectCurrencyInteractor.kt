/*
 * Returns the repository's full currency list as it is, with no filtering or reordering, for
 * callers of the currency list contract.
 */
package mob.exchange.tech.conn.domain.interactors.currency.currency_list

import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.data.repository.currency.currency_list.ICurrencyListRepository

class SelectCurrencyInteractor(
    private val repository: ICurrencyListRepository
) : ICurrencyListInteractor {

    override fun getCurrencies(): List<CurrencyResponse> {
        return repository.getAllCurrencies()
    }
}
