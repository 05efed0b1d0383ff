/*
 * Abstracts currency conversion as an RxJava Observable of ConvertResponse, implemented by
 * ConvertRepository.
 */
package mob.exchange.tech.conn.data.repository.currency.convert

import io.reactivex.Observable

import mob.exchange.tech.conn.data.network.rest.dto.ConvertResponse

interface IConvertRepository {
    fun convert(fromCurrency: String, toCurrency: String, amount: String): Observable<ConvertResponse>
}
