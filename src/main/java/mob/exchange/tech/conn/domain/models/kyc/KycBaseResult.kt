/*
 * Result type for KYC calls that extends BaseCoroutineResult. It flags HTTP 420 or 421 errors as
 * an expired token and logs any error under the KycError tag. The secondary constructors wrap a
 * bare Throwable in BaseError.
 */
package mob.exchange.tech.conn.domain.models.kyc

import mob.exchange.tech.conn.domain.models.common.base_result.BaseCoroutineResult
import mob.exchange.tech.conn.domain.models.common.base_result.BaseError
import mob.exchange.tech.conn.utils.ErrorWrapper
import retrofit2.HttpException

private const val ERROR_LOG = "KycError"

class KycBaseResult<T>(value: T? = null, error: BaseError? = null) : BaseCoroutineResult<T>(value, error) {

    /**
     * Set once at construction. It is false when there is no error or the error is not an
     * HttpException, because a null code is not in the array.
     */
    var tokenIsExpired: Boolean = (error?.throwable as? HttpException)?.code() in arrayOf(420, 421)

    constructor(throwable: Throwable) : this(null, BaseError(throwable))

    constructor(value: T? = null, throwable: Throwable) : this(value, BaseError(throwable))

    fun logIfError() {
        // Returns early, logging nothing, when there is no error.
        var throwable = error?.throwable ?: return
        if (throwable is HttpException) {
            // An HttpException with an empty message is replaced by a Throwable carrying the
            // status code and the error body text, with the original kept as its cause.
            if (throwable.message().isNullOrEmpty())
                throwable = Throwable("HTTP: ${throwable.code()}. " + throwable.response()?.errorBody()?.string(), throwable)
        }
        ErrorWrapper.onError(throwable, ERROR_LOG)
    }

    override fun toString(): String {
        return super.toString() + ", tokenIsExpired: $tokenIsExpired"
    }
}
