/*
 * Forwards a currency conversion request to API unchanged and returns its Observable, so the
 * caller decides when to subscribe and on which thread; the amount travels as a string.
 */
package mob.exchange.tech.conn.data.repository.currency.convert

import io.reactivex.Observable

import mob.exchange.tech.conn.data.network.rest.datasource.API
import mob.exchange.tech.conn.data.network.rest.dto.ConvertResponse

class ConvertRepository (private val api: API): IConvertRepository {
    override fun convert(fromCurrency: String,
                        toCurrency: String,
                        amount: String): Observable<ConvertResponse> {
        return  api.convert(fromCurrency = fromCurrency, toCurrency = toCurrency, amount = amount)
    }
}
