/*
 * Function object that forwards any throwable it receives to ErrorWrapper.onError.
 */
package mob.exchange.tech.conn.data.cache

import mob.exchange.tech.conn.utils.ErrorWrapper

internal object UpdateSymbolsErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        ErrorWrapper.onError(error)
    }
}
