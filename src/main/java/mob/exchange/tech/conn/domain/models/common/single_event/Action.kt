/*
 * Hands out its Boolean once: the first read of once returns value, and every later read returns
 * false.
 */
package mob.exchange.tech.conn.domain.models.common.single_event

class Action(val value: Boolean) {

    private var valueIsHandled = false

    val once: Boolean
        get() = when {
            valueIsHandled -> false
            else -> {
                valueIsHandled = true
                value
            }
        }
}
