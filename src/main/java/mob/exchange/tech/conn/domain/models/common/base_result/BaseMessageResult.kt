/*
 * Carries one socket reply, with the payload in data, snapshot or update, or an error wrapped in
 * SpecificError, plus the responseId. The secondary constructors build the error-only form and
 * leave all three payload slots null.
 */
package mob.exchange.tech.conn.domain.models.common.base_result

import mob.exchange.tech.wss.response.SocketError

class BaseMessageResult<T>(
    val data: T? = null,
    val snapshot: T? = null,
    val update: T? = null,

    val error: SpecificError<SocketError>? = null,
    val responseId: String? = null,
) {
    constructor(responseId: String, error: SocketError) : this(
        null,
        null,
        null,
        SpecificError(error),
        responseId
    )

    constructor(responseId: String, error: Throwable) : this(
        null,
        null,
        null,
        SpecificError(error),
        responseId
    )

    /**
     * Returns the first non-null slot in this order, so with data null and both snapshot and
     * update set it returns snapshot.
     */
    val anyData: T?
        get() = data ?: snapshot ?: update

    /**
     * Shared error for a reply that carried neither a result nor an error.
     */
    object ResponseWithEmptyResultAndError :
        SpecificError<SocketError>(Throwable("Response error: result and error is null"))

    override fun toString(): String {
        return "data - [$data], snapshot - [$snapshot], update - [$update], responseId: $responseId, error - [$error]"
    }
}
