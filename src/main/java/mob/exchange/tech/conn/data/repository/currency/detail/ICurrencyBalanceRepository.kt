/*
 * Contract for a live string stream of one balance figure per account kind and currency.
 */
package mob.exchange.tech.conn.data.repository.currency.detail

import io.reactivex.Observable

import mob.exchange.tech.conn.domain.models.margin.Account

interface ICurrencyBalanceRepository {
    fun getBalanceUpdateObservable(type: Account, currency: String): Observable<String>
}
