/*
 * Answers currency detail queries from RXCache; for transaction history it also calls the API and
 * writes the result into the cache before reading it back.
 */
package mob.exchange.tech.conn.data.repository.currency.detail

import io.reactivex.Observable

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.domain.models.CurrencyTransactionHistory
import mob.exchange.tech.conn.domain.models.ExchangePair
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.mappers.SymbolDtoExchangePairMapper
import mob.exchange.tech.conn.ui.App

class CurrencyDetailRepository : ICurrencyDetailRepository {

    /**
     * Cached history for this currency is emitted first when it is non-empty. The request then
     * stores the full snapshot in RXCache and re-reads it, filtered to this currency.
     */
    override fun getTransactionHistory(currency: String): Observable<List<CurrencyTransactionHistory>> {
        val currentHistory = RXCache.getTransferHistoryDetail(currency)
        val request = App.api.getTransactionHistory()
            .map {
                RXCache.handleTransactionHistorySnapshot(it)
                RXCache.getTransferHistoryDetail(currency)
            }

        return if (currentHistory.isEmpty()) request
        else Observable.merge(Observable.just(currentHistory), request)
    }

    override fun getCurrency(currency: String): CurrencyResponse? = RXCache.getCurrency(currency)

    /**
     * Symbols are sorted by volume in descending order before mapping, so the highest-volume pair
     * comes first.
     */
    override fun getExchangePairs(currency: String): List<ExchangePair> =
        SymbolDtoExchangePairMapper().map(RXCache.getSymbolsDto(currency).sortedByDescending { it.volume })

    override fun getMarginAvailability(currency: String): Boolean {
        val symbols = RXCache.getSymbols(currency = currency)
        return symbols.firstOrNull { it.marginTrading } != null
    }

    override fun getMarginQuoteAvailability(quoteCurrency: String): Boolean {
        val symbols = RXCache.getSymbols(currency = quoteCurrency)
        // Unlike getMarginAvailability, only margin symbols quoted in this currency count; an
        // empty symbol list gives false.
        return symbols.firstOrNull { it.marginTrading && it.quoteCurrencyId == quoteCurrency } != null
    }
}
