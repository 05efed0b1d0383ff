/*
 * Orders currencies for deposit selection: priority ones first, then held ones, then all the rest.
 */
package mob.exchange.tech.conn.domain.interactors.currency.currency_list

import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.data.repository.currency.currency_list.ICurrencyListRepository

class SelectDepositCurrencyInteractor(
    private val repository: ICurrencyListRepository
) : ICurrencyListInteractor {

    // Shown first in the list when deposits are enabled for them
    private val priorityCurrencies = arrayOf(
        "BTC", "ETH", "USD", "DAI", "TUSD", "EURS", "EOS"
    )

    override fun getCurrencies(): List<CurrencyResponse> = with(repository) {
        // An insertion-ordered set, so earlier groups keep their place and an equal currency met
        // again is dropped; BTC that is both priority and held appears once, first.
        val originSet = mutableSetOf<CurrencyResponse>()

        originSet.addAll(
            priorityCurrencies.mapNotNull(::getCurrency)
                .filter { it.payinEnabled }
        )

        originSet.addAll(
            getBalances().mapNotNull { getCurrency(it.currencyId) }
                .filter { it.payinEnabled }
        )

        // Adds the rest unfiltered, so currencies with deposits disabled still appear, at the end.
        originSet.addAll(getAllCurrencies())

        originSet.toList()
    }

}
