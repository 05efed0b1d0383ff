/*
 * The first read of once returns value, and later reads return null; doOnce skips its action when
 * that read yields null.
 */
package mob.exchange.tech.conn.domain.models.common.single_event

class OneTimeData<out T>(val value: T) {

    private var valueIsHandled = false

    val once: T?
        get() = when {
            valueIsHandled -> null
            else -> {
                valueIsHandled = true
                value
            }
        }

    fun doOnce(action: (T) -> Unit) {
        once?.let(action)
    }
}
