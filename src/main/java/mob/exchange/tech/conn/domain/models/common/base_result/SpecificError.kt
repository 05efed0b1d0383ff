/*
 * Extends BaseError with a typed error payload; the one-argument constructor leaves throwable and
 * message null.
 */
package mob.exchange.tech.conn.domain.models.common.base_result

open class SpecificError<E>(
    throwable: Throwable? = null,
    message: String? = null,
    val error: E? = null
) : BaseError(throwable, message) {

    constructor(error: E?) : this(null, null, error)

    override fun toString(): String {
        return "${super.toString()}, error - [${error}]"
    }
}
