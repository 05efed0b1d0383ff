package mob.exchange.tech.conn.utils.extensions

import io.reactivex.Flowable

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs action for the first item of each subscription only, when enabled; items still flow on.
 */
fun <T> Flowable<T>.doOnFirst(enabled: Boolean, action: (T) -> Unit): Flowable<T> {
    if (!enabled) return this
    return Flowable.defer {
        val first = AtomicBoolean(true)
        doOnNext { if (first.compareAndSet(true, false)) action(it) }
    }
}
