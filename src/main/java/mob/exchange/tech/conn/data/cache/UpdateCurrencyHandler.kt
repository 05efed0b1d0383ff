/*
 * Function object that logs each received currency map at error level and passes it to RXCache as
 * a snapshot.
 */
package mob.exchange.tech.conn.data.cache

import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse

import timber.log.Timber

internal object UpdateCurrencyHandler : (HashMap<String, CurrencyResponse>) -> Unit {
    override fun invoke(pairs: HashMap<String, CurrencyResponse>) {
        Timber.e("===========Currencies: $pairs")
        RXCache.handleCurrenciesSnapshot(pairs)
    }
}
