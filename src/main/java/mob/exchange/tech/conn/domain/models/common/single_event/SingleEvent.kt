package mob.exchange.tech.conn.domain.models.common.single_event

/**
 * Wraps a value that is handed out only on the first request.
 */
@Deprecated(
    message = "Use OneTimeData instead",
    replaceWith =
    ReplaceWith(
        expression = "OneTimeData()",
        imports = [
            "mob.exchange.tech.conn.domain.models.common.single_event"
        ]
    )
)
/**
 * This is not synchronized, so concurrent first calls may both get the value.
 */
open class SingleEvent<out T>(val value: T) {

    private var isHandled = false

    /**
     * The first call returns the value and every later call returns null, so null here cannot tell
     * "handled" apart from a null payload.
     */
    val valueIfNotHandled: T?
        get() = when {
            isHandled -> null
            else -> {
                isHandled = true
                value
            }
        }
}
