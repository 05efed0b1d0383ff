/*
 * Generic wrapper that can carry a result, an error and a cancellation flag, each of them
 * optional.
 */
package mob.exchange.tech.conn.domain.models.auth.otp

class OtpResult<T>(
    val result: T? = null,
    val error: Throwable? = null,
    val isCancelled: Boolean = false
)
