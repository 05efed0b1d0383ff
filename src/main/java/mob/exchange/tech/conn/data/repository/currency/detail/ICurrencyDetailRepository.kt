/*
 * Contract for currency detail data: cached lookups, exchange pairs, a transaction history stream
 * and margin flags.
 */
package mob.exchange.tech.conn.data.repository.currency.detail

import io.reactivex.Observable

import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.domain.models.CurrencyTransactionHistory
import mob.exchange.tech.conn.domain.models.ExchangePair

interface ICurrencyDetailRepository {
    fun getCurrency(currency: String): CurrencyResponse?
    fun getExchangePairs(currency: String): List<ExchangePair>
    /**
     * This is the only member that returns a stream; the others answer synchronously.
     */
    fun getTransactionHistory(currency: String): Observable<List<CurrencyTransactionHistory>>
    fun getMarginAvailability(currency: String): Boolean
    fun getMarginQuoteAvailability(quoteCurrency: String): Boolean
}
