/*
 * Same shape as BaseMessageResult, but with a single value slot beside the SpecificError and the
 * responseId. The constructors that take responseId first never set both value and error.
 */
package mob.exchange.tech.conn.domain.models.common.base_result

import mob.exchange.tech.wss.response.SocketError

class BaseSocketResult<T>(
    val value: T? = null,

    val error: SpecificError<SocketError>? = null,
    val responseId: String? = null,
) {
    constructor(responseId: String, error: SocketError) : this(
        null,
        SpecificError(error),
        responseId
    )

    constructor(responseId: String, value: T?) : this(
        value,
        null,
        responseId
    )

    constructor(responseId: String, error: Throwable) : this(
        null,
        SpecificError(error),
        responseId
    )

    /**
     * Singleton for a reply that carried neither a result nor an error; its typed error field
     * stays null.
     */
    object ResponseWithEmptyResultAndError :
        SpecificError<SocketError>(Throwable("Response error: result and error is null"))

    override fun toString(): String {
        return "value - [$value], responseId: $responseId, error - [$error]"
    }
}
