/*
 * Wraps the outcome of a coroutine as an optional value and an optional BaseError. The throwable
 * constructors wrap the throwable in a BaseError for the caller.
 */
package mob.exchange.tech.conn.domain.models.common.base_result

import java.util.concurrent.CancellationException

open class BaseCoroutineResult<T>(
    val value: T? = null, // if null -> complete or canceled without returns any value
    val error: BaseError? = null
) {

    constructor(throwable: Throwable) : this(null, BaseError(throwable))

    constructor(value: T? = null, throwable: Throwable) : this(value, BaseError(throwable))

    /**
     * Computed once at construction: true only when the wrapped throwable is a
     * CancellationException.
     */
    val isCancel = error?.throwable is CancellationException

    override fun toString(): String {
        return "value - [$value], isCanceled: $isCancel, error - [$error]"
    }
}
