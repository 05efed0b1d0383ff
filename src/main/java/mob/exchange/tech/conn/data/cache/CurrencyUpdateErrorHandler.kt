/*
 * Callback that passes each Throwable it receives to ErrorWrapper.onError and returns nothing.
 */
package mob.exchange.tech.conn.data.cache

import mob.exchange.tech.conn.utils.ErrorWrapper

internal object CurrencyUpdateErrorHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        ErrorWrapper.onError(it)
    }
}
